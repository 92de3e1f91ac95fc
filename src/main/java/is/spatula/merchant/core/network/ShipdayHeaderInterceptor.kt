package `is`.spatula.merchant.core.network

import `is`.spatula.merchant.core.shipday.ShipdayStoreStateHolder
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Reads `X-Shipday-Connected` and `X-Shipday-Dispatch-Mode` off responses whose path
 * ends in `/pos/orders` and feeds them to [ShipdayStoreStateHolder].
 */
class ShipdayHeaderInterceptor @Inject constructor(
    private val holder: ShipdayStoreStateHolder,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // The check runs after proceed so the headers come from the response. Other paths leave
        // the holder untouched.
        if (response.request.url.encodedPath.endsWith("/pos/orders")) {
            // A missing header reaches update as null.
            holder.update(
                response.header("X-Shipday-Connected"),
                response.header("X-Shipday-Dispatch-Mode"),
            )
        }
        return response
    }
}
