package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** A product's add-on group; [isIngredientRemoval] groups list ingredients that can be left out. */
@Serializable
data class MenuModifierGroupDto(
    val id: String = "",
    val name: String = "",
    val modifiers: List<MenuModifierDto> = emptyList(),
    val sortOrder: Int = 0,
    val isIngredientRemoval: Boolean = false,
)
