/*
 * Serializable request body that carries only a required sizeName string.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ResumeSizeRequest(val sizeName: String)
