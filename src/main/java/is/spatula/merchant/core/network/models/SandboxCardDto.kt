/*
 * Serializable card payload whose fields all have defaults, so JSON missing those keys still
 * decodes.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class SandboxCardDto(
    val card: String = "none",
    val status: String = "missing",
    val options: List<SandboxCardOptionDto> = emptyList(),
)
