/*
 * Serializable menu category whose defaults let decoding succeed when fields are missing from the
 * JSON.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key isVisible is read into and written from isActive.
 */
@Serializable
data class MenuCategoryDto(
    val id: String = "",
    val name: String = "",
    val displayName: String? = null,
    val sortOrder: Int = 0,
    @SerialName("isVisible") val isActive: Boolean = true
)
