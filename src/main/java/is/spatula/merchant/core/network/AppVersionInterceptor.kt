package `is`.spatula.merchant.core.network

import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the app version as a header on every outgoing request.
 */
class AppVersionInterceptor @Inject constructor() : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header replaces any existing value, so the request carries exactly one version header.
        val request = chain.request().newBuilder().header(HEADER, VALUE).build()
        return chain.proceed(request)
    }

    private companion object {
        const val HEADER = "X-App-Version"
        val VALUE: String = "1.0.0-alpha.242+242"
    }
}
