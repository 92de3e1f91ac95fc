/*
 * Serializable holder for a card string that decodes to empty when the field is missing.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class SandboxCardSetDto(val card: String = "")
