package `is`.spatula.merchant.core.printing

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import com.starmicronics.stario10.starxpandcommand.printer.ImageParameter
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Prints to a Star printer over Bluetooth via the Star XPand SDK.
 *
 * Limits each image to the printer's printable dot width, and never throws —
 * SDK failures come back as a [Result].
 */
@Singleton
class StarXpandTransport @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    /**
     * Connect to the Bluetooth printer at [macAddress] and print [bitmap].
     */
    suspend fun printImage(macAddress: String, bitmap: Bitmap, paperWidthMm: Int): Result<Unit> =
        printImages(macAddress, listOf(bitmap), paperWidthMm)

    /**
     * Connect once and print every bitmap as its own image block, each
     * followed by a partial cut. Retries open + print a few times with a
     * short delay in between; the connection is closed after every attempt.
     */
    suspend fun printImages(macAddress: String, bitmaps: List<Bitmap>, paperWidthMm: Int): Result<Unit> =
        withContext(Dispatchers.IO) {
            // An empty list succeeds without opening any connection.
            if (bitmaps.isEmpty()) return@withContext Result.success(Unit)
            // For example, 80 mm paper gives 576 dots, and 58 mm or less gives 384.
            val maxWidthDots = printableDots(paperWidthMm)
            // Built once and reused unchanged by every attempt.
            val doc = buildImageDocument(bitmaps, maxWidthDots)
            var lastError: Throwable? = null
            // Three attempts with 700 ms between them add at most 1.4 s of waiting on top of the
            // connect and print time.
            repeat(CONNECT_ATTEMPTS) { attempt ->
                val printer = StarPrinter(
                    StarConnectionSettings(InterfaceType.Bluetooth, macAddress),
                    context,
                )
                // Print runs only after open succeeds, and a failure in either one fails the whole
                // attempt.
                val outcome = runCatching {
                    printer.openAsync().await()
                    printer.printAsync(doc).await()
                }
                // Close runs after every attempt, whatever the outcome, and a close failure never
                // changes that outcome.
                runCatching { printer.closeAsync().await() }
                    .exceptionOrNull()
                    ?.let { Log.d(TAG, "Star close failed (ignored): ${it.message}") }
                // A success returns at once, skipping the remaining attempts and the delay.
                outcome.fold(
                    onSuccess = {
                        if (attempt + 1 > 1) Log.d(TAG, "Star print ok on attempt ${attempt + 1}")
                        return@withContext Result.success(Unit)
                    },
                    onFailure = { e ->
                        lastError = e
                        Log.w(TAG, "Star print attempt ${attempt + 1}/$CONNECT_ATTEMPTS to $macAddress failed: ${e.message}")
                    },
                )
                // No delay follows the last attempt.
                if (attempt < CONNECT_ATTEMPTS - 1) delay(CONNECT_RETRY_DELAY_MS)
            }
            // Each failed attempt sets lastError, so the fallback exception is used only if none
            // was recorded.
            Result.failure(lastError ?: Exception("Star print failed for $macAddress"))
        }

    /**
     * Build an XPand document with one printer block per bitmap, the image
     * width capped at the printable width, each followed by a partial cut.
     */
    internal fun buildImageDocument(bitmaps: List<Bitmap>, widthDots: Int): String {
        // One printer block per bitmap, so each image gets its own cut.
        val builder = DocumentBuilder()
        bitmaps.forEach { bmp ->
            builder.addPrinter(
                PrinterBuilder()
                    .actionPrintImage(ImageParameter(bmp, bmp.width.coerceAtMost(widthDots)))
                    .actionCut(CutType.Partial),
            )
        }
        return StarXpandCommandBuilder().addDocument(builder).commands
    }

    companion object {
        private const val TAG = "StarXpandTransport"

        // Connect + print retry budget.
        private const val CONNECT_ATTEMPTS = 3
        private const val CONNECT_RETRY_DELAY_MS = 700L

        /**
         * Printable image width in dots for the configured paper width:
         * up to 58mm → 384 dots; wider → 576 dots.
         */
        internal fun printableDots(paperWidthMm: Int): Int =
            if (paperWidthMm <= 58) 384 else 576
    }
}
