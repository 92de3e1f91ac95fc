package `is`.spatula.merchant.core.network

import `is`.spatula.merchant.core.network.models.ApiError
import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.observability.CrashReporter
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * Error bodies may carry extra keys, nulls or unlisted values. These settings let such bodies
 * decode instead of falling back to the status code.
 */
private val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
    explicitNulls = false
}

/**
 * Safe API call wrapper that decodes the error body of a non-2xx response
 * into an [ApiResponse] with [deserializer].
 */
suspend fun <T> safeApiCall(
    deserializer: DeserializationStrategy<ApiResponse<T>>,
    call: suspend () -> ApiResponse<T>,
): ApiResponse<T> {
    return try {
        call()
    } catch (e: HttpException) {
        // string() consumes the body, so it can be read only once.
        val errorBodyString = e.response()?.errorBody()?.string()
        if (errorBodyString != null) {
            try {
                json.decodeFromString(deserializer, errorBodyString)
            } catch (_: Exception) {
                // An unparseable body falls back to the status code, e.g. 404 gives HTTP_404.
                ApiResponse(success = false, error = ApiError("HTTP_${e.code()}"))
            }
        } else {
            ApiResponse(success = false, error = ApiError("HTTP_${e.code()}"))
        }
    } catch (e: IOException) {
        ApiResponse(success = false, error = ApiError("NETWORK_ERROR"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        CrashReporter.reportApiDecodeFailure(e)
        ApiResponse(success = false, error = ApiError("DECODE_ERROR"))
    }
}

/**
 * Variant without a deserializer: decodes only the `error` object of a non-2xx
 * response body and maps I/O failures to `NETWORK_ERROR`.
 */
suspend fun <T> safeApiCallSimple(
    call: suspend () -> ApiResponse<T>,
): ApiResponse<T> {
    return try {
        call()
    } catch (e: HttpException) {
        val errorBodyString = e.response()?.errorBody()?.string()
        if (errorBodyString != null) {
            try {
                // Scope the decode to the `"error": {...}` object via brace counting, and fall
                // back to a status-code error when the body isn't usable at all.
                val errorJson = run {
                    // Uses the first "error" occurrence. With no such key or no brace after it,
                    // the whole body is decoded as ApiError.
                    val errKey = errorBodyString.indexOf("\"error\"")
                    if (errKey < 0) return@run errorBodyString
                    val open = errorBodyString.indexOf('{', errKey)
                    if (open < 0) return@run errorBodyString
                    // Example: {"success":false,"error":{"code":"X"}} yields {"code":"X"}. If the
                    // braces never balance, close stays at open, the substring is empty and
                    // decoding falls back to HTTP_<code>.
                    var depth = 0
                    var close = open
                    var i = open
                    while (i < errorBodyString.length) {
                        when (errorBodyString[i]) {
                            '{' -> depth++
                            '}' -> { depth--; if (depth == 0) { close = i + 1; break } }
                        }
                        i++
                    }
                    errorBodyString.substring(open, close)
                }
                val error = json.decodeFromString(ApiError.serializer(), errorJson)
                ApiResponse(success = false, error = error)
            } catch (_: Exception) {
                ApiResponse(success = false, error = ApiError("HTTP_${e.code()}"))
            }
        } else {
            ApiResponse(success = false, error = ApiError("HTTP_${e.code()}"))
        }
    } catch (e: IOException) {
        ApiResponse(success = false, error = ApiError("NETWORK_ERROR"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        CrashReporter.reportApiDecodeFailure(e)
        ApiResponse(success = false, error = ApiError("DECODE_ERROR"))
    }
}

/**
 * Convenience extension to check if an error code represents a connectivity failure.
 */
fun ApiError?.isNoConnection(): Boolean = this?.code == "NETWORK_ERROR"
