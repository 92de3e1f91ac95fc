package `is`.spatula.merchant.core.printing

/** GS V B 0: the cut every print job ends with. */
val CUT_BYTES = byteArrayOf(0x1D, 0x56, 0x42, 0x00)

/** ESC t 16: code table WPC1252. */
val CODEPAGE_1252_BYTES = byteArrayOf(0x1B, 0x74, 16)

fun ByteArray.occurrences(sequence: ByteArray): Int =
    (0..size - sequence.size).count { i -> sequence.indices.all { this[i + it] == sequence[it] } }

/** A print job (it starts with ESC @), as opposed to a probe or an identity query. */
val ByteArray.isPrintJob: Boolean get() = size > 1 && this[0] == 0x1B.toByte() && this[1] == 0x40.toByte()

/**
 * The printed text lines of an ESC/POS stream: ESC and GS commands (with their arguments) are
 * dropped and the text is split at LF.
 */
fun ByteArray.textLines(): List<String> {
    val text = StringBuilder()
    var i = 0
    while (i < size) {
        val b = this[i].toInt() and 0xFF
        val next = if (i + 1 < size) this[i + 1].toInt() and 0xFF else -1
        i += when {
            b == 0x1B && next == '@'.code -> 2
            b == 0x1B -> 3
            b == 0x1D && next == 'V'.code -> if (i + 2 < size && this[i + 2] == 'B'.code.toByte()) 4 else 3
            b == 0x1D && next == '('.code -> 5 + (this[i + 3].toInt() and 0xFF) + 256 * (this[i + 4].toInt() and 0xFF)
            b == 0x1D -> 3
            else -> { text.append(b.toChar()); 1 }
        }
    }
    return text.split('\n')
}
