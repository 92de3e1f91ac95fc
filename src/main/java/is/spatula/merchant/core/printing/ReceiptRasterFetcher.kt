package `is`.spatula.merchant.core.printing

import android.util.Log
import `is`.spatula.merchant.core.network.ApiService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches a pre-rendered receipt raster from the server.
 *
 * Errors here are swallowed via a null return; details are only logged.
 */
@Singleton
class ReceiptRasterFetcher @Inject constructor(
    private val api: ApiService
) {

    companion object {
        private const val TAG = "ReceiptRasterFetcher"

        /** Target width in px for 58mm paper */
        private const val WIDTH_58MM = 384

        /** Target width in px for 80mm paper */
        private const val WIDTH_80MM = 576
    }

    /**
     * Fetch a pre-rendered receipt raster for the given order.
     *
     * @param orderId      Order id
     * @param templateId   Receipt template id; null for the store's default template
     * @param paperWidthMm 58 or 80
     * @return The rendered raster bytes, or null if the fetch failed (network,
     *         non-2xx, empty body).
     */
    suspend fun fetch(orderId: String, templateId: String?, paperWidthMm: Int): ByteArray? {
        return withContext(Dispatchers.IO) {
            try {
                // Only exactly 58 gives 384 px. Any other width, valid or not, gives 576 px.
                val widthPx = if (paperWidthMm == 58) WIDTH_58MM else WIDTH_80MM

                val response = api.renderReceiptRaster(
                    orderId = orderId,
                    templateId = templateId,
                    width = widthPx,
                    null
                )

                if (!response.isSuccessful) {
                    Log.w(TAG, "Raster render returned ${response.code()} for order $orderId")
                    return@withContext null
                }

                // A 2xx response without a body also ends in null rather than an exception.
                val body = response.body()
                if (body == null) {
                    Log.w(TAG, "Raster render returned empty body for order $orderId")
                    return@withContext null
                }

                val bytes = body.bytes()
                // Unlike the ESC/POS fetcher, a zero-length body counts as failure, so a non-null
                // result always holds at least one byte.
                if (bytes.isEmpty()) {
                    Log.w(TAG, "Raster render returned 0 bytes for order $orderId")
                    return@withContext null
                }

                // The preview prints at most eight bytes as two-digit uppercase hex separated by
                // spaces. For example, [0x0A, 0xFF] reads "0A FF". Shorter arrays are shown in
                // full.
                Log.w(TAG, "Raster fetch: ${bytes.size} bytes for order $orderId; first8=${bytes.toHexPreview(8)}")
                bytes
            } catch (e: Exception) {
                // Detailed error logged locally only.
                Log.w(TAG, "Raster fetch failed for order $orderId: ${e.message}", e)
                null
            }
        }
    }
}

/** Space-separated hex of the first [n] bytes. */
private fun ByteArray.toHexPreview(n: Int): String =
    take(n).joinToString(" ") { "%02X".format(it) }
