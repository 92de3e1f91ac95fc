/*
 * Serializable wrapper for a single card string, which is required because it has no default.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class SandboxCardRequest(val card: String)
