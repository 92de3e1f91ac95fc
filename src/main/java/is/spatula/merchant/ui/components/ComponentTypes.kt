package `is`.spatula.merchant.ui.components

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/** How a health check came out; the chip counts the non-OK ones. */
enum class HealthLevel { OK, WARNING, PROBLEM }

/** One line of the health check: a check's [status], and the fix it offers when it has one. */
data class HealthItem(
    val key: String,
    val icon: ImageVector,
    val title: String,
    val status: String,
    val level: HealthLevel,
    val actionLabel: String? = null,
    val onAction: (() -> Unit)? = null,
)

/** The services a store offers, and so the ones a pause can cover; all of them unless told. */
data class EnabledServices(
    val pickup: Boolean = true,
    val delivery: Boolean = true,
    val dineIn: Boolean = true,
)

/** An order filter: its label, and the key the list matches on (null = every order). */
data class FilterOption(
    @StringRes val labelRes: Int,
    val key: String?,
)
