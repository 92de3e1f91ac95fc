package `is`.spatula.merchant.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Service option; [labelRes] is a string resource id. */
internal data class ServiceOption(val key: String, val labelRes: Int, val icon: ImageVector)
