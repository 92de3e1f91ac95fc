package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** One validation issue of a rejected request body; [ApiError.displayMessage] falls back to it. */
@Serializable
data class ZodIssue(
    val message: String? = null,
    val path: List<String>? = null,
)
