package `is`.spatula.merchant.core.network

import android.util.Log
import `is`.spatula.merchant.core.auth.DeviceAuthRepository
import `is`.spatula.merchant.core.events.AuthEventBus
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the device authentication token as a bearer header when one has been
 * provisioned, and posts an auth-expired event when a `/pos/` 401 is a
 * device-credential failure.
 */
class AuthInterceptor @Inject constructor(
    private val deviceAuthRepository: DeviceAuthRepository,
    private val authEventBus: AuthEventBus,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // Read per request, so a token issued or cleared after client creation takes effect
        // immediately.
        val deviceToken = deviceAuthRepository.deviceToken
        val request = if (deviceToken != null) {
            chain.request().newBuilder()
                .addHeader("Authorization", "Bearer $deviceToken")
                .build()
        } else {
            chain.request()
        }
        val response = chain.proceed(request)

        // Only a genuine device-credential failure should tear down the pairing.
        // A 401 on a PIN route (verify-pin / authorize-action) is a rejected PIN
        // and keeps the pairing. Any other `/pos/` 401 is treated as a device
        // failure only if its body carries a device-failure code (or can't be
        // inspected); otherwise the pairing is kept and a warning is logged.
        // The device-token check skips unpaired requests.
        if (deviceToken != null && response.code == 401 && request.url.encodedPath.contains("/pos/")) {
            // Path matching uses the encoded path, so routes must be listed in their encoded form.
            val path = request.url.encodedPath
            val isPinEndpoint = PIN_ROUTES.any { route ->
                path.endsWith(route) || path.contains(route)
            }
            when {
                isPinEndpoint -> {
                    // Wrong PIN — let the 401 propagate to the caller.
                    Log.d(TAG, "401 on $path — PIN rejected, NOT a device failure; pairing kept")
                }
                // Evaluated only for non-PIN routes. peekBody is costly, so it is skipped when the
                // route alone decides.
                isDeviceFailure(response) -> {
                    // Posted once per qualifying response. The response itself is still returned,
                    // so the caller also sees the 401.
                    authEventBus.postAuthExpired()
                }
                else -> {
                    Log.w(TAG, "401 on $path without a device-failure code — pairing kept")
                }
            }
        }
        return response
    }

    /**
     * Returns true if the 401 body looks like a device-credential failure
     * (DEVICE_REVOKED / UNAUTHORIZED). A blank or unreadable body is also
     * treated as a device failure. Body inspection is bounded by
     * [ERROR_BODY_PEEK_BYTES].
     */
    private fun isDeviceFailure(response: Response): Boolean {
        return try {
            // peekBody leaves the original body readable for the caller.
            val body = response.peekBody(ERROR_BODY_PEEK_BYTES).string()
            // An empty 401 counts as a revoke, so only an explicit non-device code keeps the
            // pairing.
            if (body.isBlank()) {
                // Empty body — can't rule out a real device revoke.
                true
            } else {
                // The match is on the quoted code, e.g. "UNAUTHORIZED" with quotes. A bare word
                // inside a message does not match.
                DEVICE_FAILURE_CODES.any { code ->
                    body.contains("\"$code\"")
                }
            }
        } catch (e: Exception) {
            // Never let body inspection turn a 401 into a crash; treat as device failure.
            Log.w(TAG, "Could not inspect 401 body (${e.message}); treating as device failure")
            // Catches only Exception. Errors still propagate.
            true
        }
    }

    companion object {
        private const val TAG = "AuthInterceptor"

        /** Bound on how many response-body bytes we inspect for the error code. */
        private const val ERROR_BODY_PEEK_BYTES = 2048L

        /**
         * Paths whose 401s are PIN-validation failures, NOT device-credential
         * failures — they must not post auth-expired.
         */
        private val PIN_ROUTES = listOf("/pos/verify-pin", "/pos/authorize-action")

        /**
         * Error codes that mean the device credential is dead. Matched as
         * `"<code>"` substrings so we don't need to fully parse the body shape.
         */
        private val DEVICE_FAILURE_CODES = listOf("DEVICE_REVOKED", "UNAUTHORIZED")
    }
}
