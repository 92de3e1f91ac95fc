// Stand-in for the StarIO10 SDK (com.starmicronics.stario10), a printer device SDK that no package
// registry serves. Only the members the app calls. A StarPrinter "prints" by keeping the document it
// was given (its images and cuts) in StarPrinter.printed, so a run can see what the app sent.
package com.starmicronics.stario10

import android.content.Context
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

enum class InterfaceType { Bluetooth }

class StarConnectionSettings(val interfaceType: InterfaceType, val identifier: String)

class StarPrinter(val connectionSettings: StarConnectionSettings, val context: Context) {

    private var open = false

    fun openAsync(): Deferred<Unit> = done { open = true }

    fun printAsync(command: String): Deferred<Unit> = done {
        check(open) { "Printer is not open" }
        val document = requireNotNull(StarXpandCommandBuilder.parse(command)) { "Invalid command" }
        synchronized(printed) { printed += Printed(connectionSettings.identifier, document) }
    }

    fun closeAsync(): Deferred<Unit> = done { open = false }

    private fun done(block: () -> Unit): Deferred<Unit> =
        CompletableDeferred<Unit>().apply { runCatching(block).fold({ complete(Unit) }, { completeExceptionally(it) }) }

    class Printed(val identifier: String, val document: StarXpandCommandBuilder.Document)

    companion object {
        val printed: MutableList<Printed> = mutableListOf()
    }
}
