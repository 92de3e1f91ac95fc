/*
 * Decodes a staff action authorization result; absent keys fall back to defaults, giving
 * unauthorized with an empty token.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthorizeActionResponse(
    val authorized: Boolean = false,
    val reason: String? = null,
    val staffId: String? = null,
    val staffName: String? = null,
    val staffRole: String? = null,
    val action: String? = null,
    val pinVerificationToken: String = "",
)
