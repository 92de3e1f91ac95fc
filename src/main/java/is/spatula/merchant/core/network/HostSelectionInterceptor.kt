package `is`.spatula.merchant.core.network

import javax.inject.Inject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Rewrites the scheme, host and port of every outbound request to whatever
 * [ApiHostProvider.currentBaseUrl] reports. The path is preserved verbatim.
 * If the current base URL can't be parsed, the request is sent unchanged.
 */
class HostSelectionInterceptor @Inject constructor(
    private val hostProvider: ApiHostProvider,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // target.port is the effective port, 443 for an https base without an explicit port.
        val target = hostProvider.currentBaseUrl().toHttpUrlOrNull() ?: return chain.proceed(original)

        // Only scheme, host and port come from the base URL. Its path is ignored, so requests must
        // already carry the full path.
        val newUrl: HttpUrl = original.url.newBuilder()
            .scheme(target.scheme)
            .host(target.host)
            .port(target.port)
            .build()

        // Headers and body are carried over from the original request; only the URL changes.
        val newRequest = original.newBuilder().url(newUrl).build()
        return chain.proceed(newRequest)
    }
}
