package `is`.spatula.merchant.core.printing

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream

/**
 * Converts a Bitmap into an ESC/POS byte stream: the bitmap is scaled to the
 * paper's dot width, thresholded to monochrome and emitted as GS v 0 raster
 * bands, followed by a feed and a partial cut.
 */
object BitmapToEscPos {

    /** Maximum raster rows per GS v 0 command. */
    private const val BAND_ROWS = 256

    /** ESC @ — Initialise printer. */
    private val ESC_INIT = byteArrayOf(0x1B, 0x40)

    /** GS v 0 — Print raster bit image. */
    private val GS_V_0 = byteArrayOf(0x1D, 0x76, 0x30)

    /** GS V B n — Partial cut. */
    private val CUT = byteArrayOf(0x1D, 0x56, 0x42, 0x00)

    /** ESC d — Print and feed n lines after the raster. */
    private val FEED_4 = byteArrayOf(0x1B, 0x64, 0x04)

    fun convert(bitmap: Bitmap, paperWidthMm: Int): ByteArray {
        // For example, 80 mm gives 576 dots and 58 mm gives 384.
        val targetWidthDots = dotsForPaper(paperWidthMm)

        val scaled = scaleBitmap(bitmap, targetWidthDots)
        val mono = toMonochrome(scaled)

        val out = ByteArrayOutputStream()
        out.write(ESC_INIT)
        writeRasterImage(out, mono, scaled.width, scaled.height)
        out.write(FEED_4)
        out.write(CUT)
        // scaleBitmap returns the caller's bitmap when the width already fits. Only a copy made
        // here is recycled.
        if (scaled !== bitmap) scaled.recycle()
        return out.toByteArray()
    }

    private fun scaleBitmap(src: Bitmap, targetWidth: Int): Bitmap {
        if (src.width == targetWidth) return src
        val ratio = targetWidth.toFloat() / src.width
        // For example, 1000×1500 scaled to 576 gives ratio 0.576 and 864 rows. The floor of 1
        // keeps a very flat image from reaching zero rows.
        val targetHeight = (src.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, targetWidth, targetHeight, true)
    }

    /** Luma-threshold the bitmap into a packed 1-bit-per-pixel byte array. */
    private fun toMonochrome(bmp: Bitmap): ByteArray {
        val w = bmp.width
        val h = bmp.height
        // Rows are padded to whole bytes: 576 dots take 72 bytes and 385 take 49.
        val bytesPerRow = (w + 7) / 8
        val data = ByteArray(bytesPerRow * h)

        val rowPixels = IntArray(w)
        for (y in 0 until h) {
            bmp.getPixels(rowPixels, 0, w, 0, y, w, 1)
            for (x in 0 until w) {
                val pixel = rowPixels[x]
                val luma =
                    (Color.red(pixel) * 0.299 + Color.green(pixel) * 0.587 + Color.blue(pixel) * 0.114)
                        .toInt()
                // Pixels with luma below 160 print as black dots. Alpha is ignored, so only RGB
                // decides.
                if (luma < 160) {
                    val byteIndex = y * bytesPerRow + x / 8
                    // The leftmost dot of each group of 8 goes in the most significant bit, as GS
                    // v 0 expects.
                    val bitIndex = 7 - (x % 8)
                    data[byteIndex] = (data[byteIndex].toInt() or (1 shl bitIndex)).toByte()
                }
            }
        }
        return data
    }

    /**
     * Emit the bitmap as a series of GS v 0 bands. Each band holds at most
     * [BAND_ROWS] rows.
     */
    private fun writeRasterImage(
        out: ByteArrayOutputStream,
        monoData: ByteArray,
        width: Int,
        height: Int
    ) {
        val bytesPerRow = (width + 7) / 8
        var currentRow = 0

        while (currentRow < height) {
            // For example, 600 rows are sent as bands of 256, 256 and 88.
            val rowsInBand = minOf(BAND_ROWS, height - currentRow)

            // GS v 0 — header(3) + mode(1) + xL,xH(2) + yL,yH(2), then payload.
            out.write(GS_V_0)
            // Mode 0 is normal density.
            out.write(0)
            // Width is sent in bytes, low byte first: 72 is sent as 0x48, 0x00.
            out.write(bytesPerRow and 0xFF)
            out.write((bytesPerRow shr 8) and 0xFF)
            out.write(rowsInBand and 0xFF)
            out.write((rowsInBand shr 8) and 0xFF)
            // The band starts at byte offset row × bytesPerRow in the packed data.
            out.write(monoData, currentRow * bytesPerRow, rowsInBand * bytesPerRow)

            currentRow += rowsInBand
        }
    }

    /** 80mm and wider = 576 dots, anything narrower = 384 dots. */
    fun dotsForPaper(paperWidthMm: Int): Int = if (paperWidthMm >= 80) 576 else 384
}
