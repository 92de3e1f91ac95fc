package `is`.spatula.merchant.core.printing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import kotlin.math.ceil

/**
 * Renders the text subset of an ESC/POS byte stream (ESC @, ESC 'E', ESC 'a',
 * ESC 'd', ESC 't', GS '!', GS 'B', GS 'V', LF) into bitmaps, one per segment
 * between cuts.
 *
 * Lines are laid out on a monospace cell grid: 48 cell columns on 576 dots for
 * paper 80 mm or wider, 32 cell columns on 384 dots otherwise.
 */
object EscPosTextToBitmap {

    // Upper bound on one rendered bitmap's height, in dots; taller segments are clipped.
    private const val MAX_HEIGHT = 20_000

    private const val PAD_Y = 8
    private val MONO_NORMAL: Typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
    private val MONO_BOLD: Typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)

    /**
     * Parses [bytes] into segments separated by GS V cuts and rasterizes each one
     * into its own bitmap. Segments without any non-blank text are dropped.
     *
     * When [perCell] is true, each non-space character is drawn centred in its own
     * cell column, squeezed horizontally if it is wider than the cell.
     */
    fun render(bytes: ByteArray, paperWidthMm: Int, perCell: Boolean = false): List<Bitmap> {
        // Both layouts give 12-dot cells (576/48, 384/32), so the base text size is 21.6.
        val cells = if (paperWidthMm >= 80) 48 else 32
        val widthDots = if (paperWidthMm >= 80) 576 else 384
        val cellW = widthDots.toFloat() / cells
        // Base text size is 1.8 times the cell width.
        val baseTextSize = cellW * 1.8f
        return parse(bytes).mapNotNull { lines -> renderSegment(lines, widthDots, cellW, baseTextSize, perCell) }
    }

    private data class Line(val text: String, val align: Int, val bold: Boolean, val widthScale: Int, val heightScale: Int, val reverse: Boolean)

    private fun parse(bytes: ByteArray): List<List<Line>> {
        val segments = mutableListOf<List<Line>>()
        var current = mutableListOf<Line>()
        var align = 0
        var bold = false
        var widthScale = 1
        var heightScale = 1
        var reverseMode = false   // GS B 1 — reverse video for subsequent lines
        var lineReverse = false   // whether the line being assembled is reversed
        val line = ByteArrayOutputStream()

        fun flushLine() {
            // ISO-8859-1 maps each byte to exactly one char, so text length equals the number of
            // cell columns.
            val text = String(line.toByteArray(), Charsets.ISO_8859_1)
            line.reset()
            current.add(Line(text, align, bold, widthScale, heightScale, lineReverse))
            // A line's reverse flag is taken from the mode at the time the previous line ended, so
            // GS B 0 in the middle of a line leaves that line reversed.
            lineReverse = reverseMode
        }
        fun endSegment() {
            if (current.isNotEmpty()) segments.add(current)
            current = mutableListOf()
        }

        var i = 0
        while (i < bytes.size) {
            when (val b = bytes[i].toInt() and 0xFF) {
                0x1B -> { // ESC
                    when (byteAt(bytes, i + 1)) {
                        '@'.code -> { align = 0; bold = false; widthScale = 1; heightScale = 1; reverseMode = false; lineReverse = false; i += 2 }
                        'E'.code -> { bold = byteAt(bytes, i + 2) != 0; i += 3 }
                        'a'.code -> { align = byteAt(bytes, i + 2); i += 3 }
                        't'.code -> i += 3
                        // ESC 'd' n — print and feed n blank lines.
                        'd'.code -> {
                            flushLine()
                            // Guards the -1 from a truncated ESC d, which feeds no lines.
                            repeat(byteAt(bytes, i + 2).coerceAtLeast(0)) {
                                // Fed lines use scale 1 and are never reversed, so each has base
                                // height whatever GS ! set.
                                current.add(Line("", align, bold, 1, 1, false))
                            }
                            i += 3
                        }
                        else -> i += 2
                    }
                }
                0x1D -> { // GS
                    when (byteAt(bytes, i + 1)) {
                        '!'.code -> {
                            // High nibble sets width and low nibble sets height, each plus one,
                            // range 1..16; n = 0x11 gives double width and double height.
                            val n = byteAt(bytes, i + 2); widthScale = ((n shr 4) and 0x0F) + 1; heightScale = (n and 0x0F) + 1; i += 3
                        }
                        'B'.code -> { // white/black reverse on (1) / off (0)
                            reverseMode = byteAt(bytes, i + 2) != 0
                            // Turning reverse on mid-line also reverses the line being assembled;
                            // turning it off only affects the next line.
                            if (reverseMode) lineReverse = true
                            i += 3
                        }
                        // GS V m [n]: 'V' cuts, GS 'V' 'B' n feeds n then cuts.
                        'V'.code -> {
                            // The pending text goes into the segment before the cut; a cut right
                            // after LF adds an empty line there.
                            flushLine(); endSegment()
                            i += if (byteAt(bytes, i + 2) == 'B'.code) 4 else 3
                        }
                        else -> i += 2
                    }
                }
                0x0A -> { flushLine(); i++ }
                else -> { if (b >= 0x20) line.write(b); i++ }
            }
        }
        flushLine()
        endSegment()
        // Drop segments with no printed text.
        return segments.filter { seg -> seg.any { it.text.isNotBlank() } }
    }

    /**
     * Returns -1 past the end, so a truncated command matches no sub-command and advances i past
     * the end instead of throwing.
     */
    private fun byteAt(bytes: ByteArray, index: Int): Int =
        if (index < bytes.size) bytes[index].toInt() and 0xFF else -1

    private fun renderSegment(lines: List<Line>, widthDots: Int, cellW: Float, baseTextSize: Float, perCell: Boolean): Bitmap {
        val heights = FloatArray(lines.size)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        var totalDots = 2f * PAD_Y
        lines.forEachIndexed { n, line ->
            configure(paint, line, cellW, baseTextSize)
            val m = paint.fontMetrics
            heights[n] = m.descent - m.ascent // full line box: keeps rows (and drawn box) contiguous
            totalDots += heights[n]
        }
        // createBitmap needs a positive height, and MAX_HEIGHT clips very long segments.
        val bmp = Bitmap.createBitmap(widthDots, ceil(totalDots).toInt().coerceIn(1, MAX_HEIGHT), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE) // white background
        val fillPaint = Paint().apply { color = Color.BLACK }

        var y = PAD_Y.toFloat()
        lines.forEachIndexed { n, line ->
            if (line.reverse) canvas.drawRect(0f, y, widthDots.toFloat(), y + heights[n], fillPaint)
            if (line.text.isNotEmpty()) {
                configure(paint, line, cellW, baseTextSize)
                // Set after configure, which always sets black.
                if (line.reverse) paint.color = Color.WHITE
                val baseline = y - paint.fontMetrics.ascent
                val cellEm = cellW * line.widthScale
                // Alignment uses the line's width on the cell grid, not its measured
                // glyph width.
                val textWidthCells = line.text.length * cellEm
                val startX = when (line.align) {
                    1 -> (widthDots - textWidthCells) / 2f
                    // With 10 characters at width 1 (120 dots) on 576 dots, centre starts at 228
                    // and right at 456.
                    2 -> widthDots - textWidthCells
                    else -> 0f
                }.coerceAtLeast(0f)
                if (perCell) {
                    // Centre each glyph in its cell column, squeezing glyphs wider
                    // than the cell.
                    val baseScaleX = paint.textScaleX
                    for (k in line.text.indices) {
                        val ch = line.text[k]
                        if (ch == ' ') continue
                        val s = ch.toString()
                        // Reset for every glyph so one glyph's squeeze does not carry over to the
                        // next.
                        paint.textScaleX = baseScaleX
                        var w = paint.measureText(s)
                        if (w > cellEm) {
                            paint.textScaleX = baseScaleX * cellEm / w
                            w = cellEm
                        }
                        canvas.drawText(s, startX + k * cellEm + (cellEm - w) / 2f, baseline, paint)
                    }
                    paint.textScaleX = baseScaleX
                } else {
                    canvas.drawText(line.text, startX, baseline, paint)
                }
            }
            y += heights[n]
        }
        return bmp
    }

    /**
     * Sets up [paint] for [line]: black monospace text (bold if requested), text
     * size scaled by the line's height factor, and a horizontal scale that makes
     * one "0" glyph span the cell width times the line's width factor.
     */
    private fun configure(paint: Paint, line: Line, cellW: Float, baseTextSize: Float) {
        paint.color = Color.BLACK
        paint.typeface = if (line.bold) MONO_BOLD else MONO_NORMAL
        // Reset before measuring so the previous line's scale does not skew the measurement.
        paint.textScaleX = 1f
        paint.textSize = baseTextSize * line.heightScale
        val cellEm = cellW * line.widthScale
        val w = paint.measureText("0")
        // The w > 0 check avoids dividing by zero when "0" measures as zero width.
        paint.textScaleX = if (w > 0f) cellEm / w else 1f
    }
}
