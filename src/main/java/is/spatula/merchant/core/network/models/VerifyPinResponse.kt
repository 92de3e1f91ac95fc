package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** The staff member a PIN belongs to. */
@Serializable
data class VerifyPinResponse(
    val staffId: String = "",
    val name: String = "",
    val role: String = "",
)
