package `is`.spatula.merchant.core.printing.receipt

import java.io.ByteArrayOutputStream

/**
 * Chainable ESC/POS byte builder: each method appends control bytes / text and
 * returns `this` so a receipt reads top-to-bottom as straight-line code.
 *
 * Pure byte emission, zero Android deps.
 *
 * Text is transliterated to printer-safe ASCII before it's written.
 */
class EscPosDoc {
    private val bytes = ByteArrayOutputStream()
    val length: Int get() = bytes.size()

    fun raw(vararg b: Int): EscPosDoc {
        // Only the low byte is kept, so 0x141 is written as 0x41.
        for (v in b) bytes.write(v and 0xFF)
        return this
    }

    // ── control ───────────────────────────────────────────────────────────
    fun init(): EscPosDoc = raw(ESC, 0x40)                                 // ESC @ — reset
    fun align(a: String): EscPosDoc = raw(
        ESC, 0x61,
        when (a) { "center" -> 1; "right" -> 2; else -> 0 },
    )                                                                      // ESC a n
    fun bold(on: Boolean): EscPosDoc = raw(ESC, 0x45, if (on) 1 else 0)    // ESC E n
    fun doubleStrike(on: Boolean): EscPosDoc = raw(ESC, 0x47, if (on) 1 else 0)
    fun reverse(on: Boolean): EscPosDoc = raw(GS, 0x42, if (on) 1 else 0) // GS B n
    fun font(f: Char): EscPosDoc = raw(ESC, 0x4D, if (f == 'B') 1 else 0) // ESC M n — 'B' selects font B, else font A
    fun underline(weight: Int): EscPosDoc = raw(ESC, 0x2D, weight)         // ESC - n — 0 off, 1 thin, 2 thick

    /** GS ! n — character size. w/h 1..8; n = ((w-1)<<4) | (h-1). */
    fun size(width: Int, height: Int): EscPosDoc =
        raw(GS, 0x21, ((width.coerceIn(1, 8) - 1) shl 4) or (height.coerceIn(1, 8) - 1))

    /**
     * Resets size, bold and underline only; alignment, font, reverse and double strike keep their
     * last state.
     */
    fun normal(): EscPosDoc = size(1, 1).bold(false).underline(0)

    // ── text ──────────────────────────────────────────────────────────────
    fun text(s: String): EscPosDoc {
        for (ch in toAscii(s)) bytes.write(ch.code and 0xFF)
        return this
    }

    fun line(s: String = ""): EscPosDoc = text(s).raw(LF)
    /**
     * Clamped to 0..255 because ESC d takes a single count byte.
     */
    fun feed(n: Int = 1): EscPosDoc = raw(ESC, 0x64, n.coerceIn(0, 255)) // ESC d n

    /** Two-column row: [left] flush-left, [right] flush-right, padded to [width]. */
    fun twoCol(left: String, right: String, width: Int): EscPosDoc {
        val l = toAscii(left)
        val r = toAscii(right)
        val gap = width - r.length
        // Truncate the left side rather than letting a long item name shove the
        // price off the right edge.
        val lt = if (l.length > gap - 1 && gap > 1) l.substring(0, gap - 1) else l
        val pad = (width - lt.length - r.length).coerceAtLeast(1)
        return line(lt + " ".repeat(pad) + r)
    }

    fun divider(ch: String = "-", width: Int = 48): EscPosDoc = line(ch.repeat(width))

    /**
     * QR via the GS ( k model-2 block.
     * ec: 'L'|'M'|'Q'|'H'. size: module size in dots, 1..16.
     */
    fun qr(data: String, size: Int = 6, ec: Char = 'M'): EscPosDoc {
        val d = toAscii(data)
        // Any other letter falls back to level M.
        val level = when (ec) { 'L' -> 48; 'M' -> 49; 'Q' -> 50; 'H' -> 51; else -> 49 }
        return raw(GS, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00)     // fn 165: model 2
            .raw(GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, size.coerceIn(1, 16)) // fn 167: module size
            .raw(GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, level)            // fn 169: error level
            .raw(GS, 0x28, 0x6B, (d.length + 3) and 0xFF, (d.length + 3) shr 8, 0x31, 0x50, 0x30) // fn 180: data
            .apply { for (c in d) bytes.write(c.code and 0xFF) }
            .raw(GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30)             // fn 181: print
    }

    // ── layout helpers ────────────────────────────────────────────────────
    /** GS V B n — partial cut after n-line feed. */
    fun cut(feedBefore: Int = 3): EscPosDoc = feed(feedBefore).raw(GS, 0x56, 0x42, 0x00)

    fun build(): ByteArray = bytes.toByteArray()

    companion object {
        // Named ESC/POS control bytes.
        const val ESC = 0x1B
        const val GS = 0x1D
        const val LF = 0x0A

        /**
         * Transliterates [input] to ASCII: ASCII passes through, known
         * non-ASCII characters map via `TRANSLITERATE`, anything else
         * becomes `?`.
         */
        fun toAscii(input: String): String {
            val out = StringBuilder(input.length)
            var i = 0
            while (i < input.length) {
                // Reading by code point turns a surrogate pair, such as an emoji, into one '?'
                // rather than two.
                val cp = input.codePointAt(i)
                when {
                    cp < 0x80 -> out.append(cp.toChar())
                    else -> out.append(TRANSLITERATE[cp] ?: "?")
                }
                i += Character.charCount(cp)
            }
            return out.toString()
        }

        // Non-ASCII characters (keyed by code point) and their ASCII stand-ins.
        private val TRANSLITERATE = mapOf(
            'ä' to "ae", 'ö' to "oe", 'ü' to "ue", 'Ä' to "Ae", 'Ö' to "Oe", 'Ü' to "Ue", 'ß' to "ss",
            'á' to "a", 'à' to "a", 'â' to "a", 'ã' to "a", 'å' to "a",
            'Á' to "A", 'À' to "A", 'Â' to "A", 'Ã' to "A", 'Å' to "A",
            'é' to "e", 'è' to "e", 'ê' to "e", 'ë' to "e",
            'É' to "E", 'È' to "E", 'Ê' to "E", 'Ë' to "E",
            'í' to "i", 'ì' to "i", 'î' to "i", 'ï' to "i",
            'Í' to "I", 'Ì' to "I", 'Î' to "I", 'Ï' to "I",
            'ó' to "o", 'ò' to "o", 'ô' to "o", 'õ' to "o",
            'Ó' to "O", 'Ò' to "O", 'Ô' to "O", 'Õ' to "O",
            'ú' to "u", 'ù' to "u", 'û' to "u", 'Ú' to "U", 'Ù' to "U", 'Û' to "U",
            'ç' to "c", 'Ç' to "C", 'ñ' to "n", 'Ñ' to "N",
            '€' to "EUR", '£' to "GBP",
            '–' to "-", '—' to "-", '’' to "'", '‘' to "'", '“' to "\"", '”' to "\"",
            '·' to "*",
            // No-break spaces that number, date and time formats put in (before "pm", after a currency).
            '\u00A0' to " ", '\u202F' to " ",
        ).mapKeys { it.key.code }

        /** Default printable columns for a paper width. */
        fun columnsFor(paperWidthMm: Int): Int = if (paperWidthMm <= 58) 32 else 48
    }
}
