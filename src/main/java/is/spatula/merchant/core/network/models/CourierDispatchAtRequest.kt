package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Request body carrying a courier dispatch time.
 */
@Serializable
data class CourierDispatchAtRequest(val dispatchAt: String)
