/*
 * Serializable menu product whose fields all have defaults, so missing JSON keys decode to empty,
 * null, true, zero or empty lists, with its price derived from the variants.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MenuProductDto(
    val id: String = "",
    val name: String = "",
    val categoryId: String = "",
    val description: String? = null,
    val imageUrl: String? = null,
    val isActive: Boolean = true,
    val soldOutUntil: String? = null,
    val soldOutMessage: String? = null,
    val sortOrder: Int = 0,
    val printIngredientsOnPrep: Boolean = false,
    val variants: List<MenuVariantDto> = emptyList(),
    val modifierGroups: List<MenuModifierGroupDto> = emptyList(),
) {
    /**
     * Cheapest variant price, for example variants at 450 and 300 give 300, and an empty variant
     * list gives 0.
     */
    val price: Int get() = variants.minOfOrNull { it.price } ?: 0
}
