package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Error envelope. Every field is optional, so any subset of them parses.
 */
@Serializable
data class ApiError(
    val code: String? = null,
    val message: String? = null,
    val requestId: String? = null,
    val name: String? = null,
    val issues: List<ZodIssue>? = null,
) {
    /** Best-effort human readable message: [message], then the first issue's message, then [name]. */
    val displayMessage: String?
        get() = message
            ?: issues?.firstOrNull()?.message
            ?: name
}
