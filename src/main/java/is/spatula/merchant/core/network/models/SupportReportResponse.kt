/*
 * Serializable model that carries a single reference string from decoded data.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * A missing reference field decodes to an empty string through its default.
 */
@Serializable
data class SupportReportResponse(
    val reference: String = "",
)
