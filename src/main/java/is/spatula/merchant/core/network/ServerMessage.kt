package `is`.spatula.merchant.core.network

import kotlinx.serialization.Serializable

/**
 * Envelope of a server socket message. Both fields have defaults so a message
 * missing either of them still decodes.
 */
@Serializable
internal data class ServerMessage(
    val type: String = "",
    val kind: String? = null,
)
