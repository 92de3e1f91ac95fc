package `is`.spatula.merchant.core.printing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import `is`.spatula.merchant.core.network.ApiService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders receipts as Bitmaps by fetching pre-rendered PNG from the server.
 *
 * Errors here are swallowed via null return; details are only logged.
 */
@Singleton
class ReceiptImageRenderer @Inject constructor(
    private val api: ApiService
) {

    /**
     * The same 58-to-384 and otherwise-576 mapping is repeated in the ESC/POS and raster fetchers.
     * Changing one width here leaves those paths at the old value.
     */
    companion object {
        private const val TAG = "ReceiptImageRenderer"

        /** Target width in px for 58mm paper */
        const val WIDTH_58MM = 384

        /** Target width in px for 80mm paper */
        const val WIDTH_80MM = 576
    }

    /**
     * Fetch a pre-rendered receipt PNG from the server for the given order.
     *
     * @param orderId      Order id
     * @param templateId   Receipt template id; null for the store's default template
     * @param paperWidthMm 58 or 80
     * @return The rendered Bitmap, or null if fetch failed.
     */
    suspend fun render(orderId: String, templateId: String?, paperWidthMm: Int): Bitmap? {
        // Both the network call and the PNG decode run on the IO dispatcher, so callers may invoke
        // this from the main thread.
        return withContext(Dispatchers.IO) {
            try {
                // Only exactly 58 maps to 384 px. Any other value, such as 80 or 0, maps to 576
                // px.
                val widthPx = if (paperWidthMm == 58) WIDTH_58MM else WIDTH_80MM

                val response = api.renderReceiptPng(
                    orderId = orderId,
                    templateId = templateId,
                    width = widthPx,
                    null
                )

                if (!response.isSuccessful) {
                    Log.w(TAG, "Render API returned ${response.code()} for order $orderId")
                    return@withContext null
                }

                val body = response.body()
                if (body == null) {
                    Log.w(TAG, "Render API returned empty body for order $orderId")
                    return@withContext null
                }

                // Decode PNG bytes into a Bitmap
                val bitmap = body.byteStream().use { inputStream ->
                    BitmapFactory.decodeStream(inputStream)
                }

                // decodeStream returns null instead of throwing when the bytes are not a decodable
                // image. This check is the only guard against a 2xx response with unusable
                // content.
                if (bitmap == null) {
                    Log.w(TAG, "BitmapFactory failed to decode receipt PNG for order $orderId")
                    return@withContext null
                }

                Log.d(TAG, "Rendered receipt: ${bitmap.width}×${bitmap.height} for order $orderId")
                bitmap
            } catch (e: Exception) {
                // Detailed error logged locally only.
                Log.w(TAG, "Render failed for order $orderId: ${e.message}", e)
                null
            }
        }
    }

    /**
     * Render a test receipt for the given template, without an order.
     */
    suspend fun renderTestPrint(templateId: String?, paperWidthMm: Int): Bitmap? {
        return withContext(Dispatchers.IO) {
            try {
                val widthPx = if (paperWidthMm == 58) WIDTH_58MM else WIDTH_80MM
                val response = api.renderReceiptPngTest(
                    templateId = templateId,
                    width = widthPx,
                    null
                )
                if (!response.isSuccessful) {
                    Log.w(TAG, "Test render returned ${response.code()}")
                    return@withContext null
                }
                // Unlike render, a missing body or a failed decode returns null here with no log
                // entry.
                val body = response.body() ?: return@withContext null
                body.byteStream()?.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Log.w(TAG, "Test render failed: ${e.message}", e)
                null
            }
        }
    }
}
