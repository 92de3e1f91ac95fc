// Stand-in for the StarIO10 command builders (com.starmicronics.stario10.starxpandcommand): see
// StarIO10.kt. The command string names a built document that StarPrinter.printAsync looks up.
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.starxpandcommand.printer.CutType
import com.starmicronics.stario10.starxpandcommand.printer.ImageParameter

/**
 * Builders collect image and cut actions in order; each read of commands flattens them into a new
 * Document in a shared list and returns a key holding its index, which parse reads back.
 */
class PrinterBuilder {
    internal val actions = mutableListOf<Any>()

    fun actionPrintImage(parameter: ImageParameter): PrinterBuilder = apply { actions += parameter }

    fun actionCut(type: CutType): PrinterBuilder = apply { actions += type }
}

class DocumentBuilder {
    internal val printers = mutableListOf<PrinterBuilder>()

    fun addPrinter(printer: PrinterBuilder): DocumentBuilder = apply { printers += printer }
}

class StarXpandCommandBuilder {
    private val documents = mutableListOf<DocumentBuilder>()

    fun addDocument(document: DocumentBuilder): StarXpandCommandBuilder = apply { documents += document }

    /** The actions of every printer of every document, in order. */
    class Document(val actions: List<Any>) {
        val images: List<ImageParameter> get() = actions.filterIsInstance<ImageParameter>()
        val cuts: List<CutType> get() = actions.filterIsInstance<CutType>()
    }

    val commands: String
        get() = synchronized(built) {
            built += Document(documents.flatMap { d -> d.printers.flatMap { it.actions } })
            "$PREFIX${built.size - 1}"
        }

    companion object {
        private const val PREFIX = "starxpand-document:"
        private val built = mutableListOf<Document>()

        internal fun parse(command: String): Document? = synchronized(built) {
            command.removePrefix(PREFIX).toIntOrNull()?.let(built::getOrNull)
        }
    }
}
