package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composable

/** One Settings section; [column] is the layout column it goes into. */
internal class SettingsSectionEntry(
    val key: String,
    val column: Int,
    val titleRes: Int,
    val subtitleRes: Int,
    val content: @Composable () -> Unit
)
