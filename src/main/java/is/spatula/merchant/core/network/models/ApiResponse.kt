package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * The envelope every endpoint answers with: `{"success":true,"data":...}` or
 * `{"success":false,"error":{...}}`. [poll] carries the server's pacing hint when it sends one.
 */
@Serializable
data class ApiResponse<T>(
    val success: Boolean = false,
    val data: T? = null,
    val error: ApiError? = null,
    val poll: PollHintDto? = null,
)
