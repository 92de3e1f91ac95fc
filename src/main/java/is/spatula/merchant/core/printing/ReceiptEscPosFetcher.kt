package `is`.spatula.merchant.core.printing

import android.util.Log
import `is`.spatula.merchant.core.network.ApiService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches a pre-rendered ESC/POS byte stream from the server.
 *
 * Contract: returns null on error so the caller can fall back to another print path.
 */
@Singleton
class ReceiptEscPosFetcher @Inject constructor(
    private val api: ApiService
) {

    companion object {
        private const val TAG = "ReceiptEscPosFetcher"
        private const val WIDTH_58MM = 384
        private const val WIDTH_80MM = 576
    }

    /**
     * Fetch ESC/POS receipt bytes for [orderId] using [templateId] (null: the default template).
     *
     * @param paperWidthMm  58 or 80 mm — determines target width in px.
     * @return Raw ESC/POS bytes, or null if the fetch fails.
     */
    suspend fun fetch(orderId: String, templateId: String?, paperWidthMm: Int): ByteArray? {
        // bytes() blocks on the network read, so the IO dispatcher keeps it off the caller's
        // thread.
        return withContext(Dispatchers.IO) {
            try {
                // Only exactly 58 selects 384 px. Every other value, including 0 or 57, gets 576
                // px.
                val widthPx = if (paperWidthMm == 58) WIDTH_58MM else WIDTH_80MM
                val response = api.renderReceiptEscPos(
                    orderId = orderId,
                    templateId = templateId,
                    width = widthPx,
                    null
                )
                if (!response.isSuccessful) {
                    Log.w(TAG, "ESC/POS render returned ${response.code()} for order $orderId")
                    return@withContext null
                }
                // A successful response can still carry no body. That case also returns null so
                // the caller can use another print path.
                val body = response.body() ?: run {
                    Log.w(TAG, "ESC/POS render returned empty body for order $orderId")
                    return@withContext null
                }
                // Reads the whole body into memory. An empty body yields an empty array here, not
                // null, and the caller does not fall back.
                val bytes = body.bytes()
                Log.d(TAG, "ESC/POS fetch: ${bytes.size} bytes for order $orderId")
                bytes
            } catch (e: Exception) {
                // Detailed error lives in logcat only; the caller just gets null.
                Log.w(TAG, "ESC/POS fetch failed for order $orderId: ${e.message}", e)
                null
            }
        }
    }
}
