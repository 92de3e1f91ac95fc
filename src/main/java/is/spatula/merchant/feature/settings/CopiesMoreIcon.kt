/*
 * Defines an 18 dp plus icon for raising a copy count, tinted with the theme's secondary text
 * color and given a string-resource content description for accessibility.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.textSecondary

/**
 * A top-level lambda value, so every caller shares one instance.
 */
val CopiesMoreIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.Add, contentDescription = stringResource(R.string.settings_copies_more), modifier = Modifier.size(18.dp), tint = textSecondary)
}
