/*
 * Serializable key and label pair; each falls back to an empty string when absent during decoding.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class SandboxCardOptionDto(
    val key: String = "",
    val label: String = "",
)
