/*
 * Lays out the settings list as one vertically scrolling, horizontally padded column: a top
 * spacer, the tip card if one is given, a group of section rows, then the footer. Tapping a row
 * writes that entry's key into the shared selectedKey state, which whoever owns that state reads
 * to choose the section to show. Row highlighting depends on the wide and selected values passed
 * in.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The shared settings body — a vertically scrolling column of an
 * optional tip card, one row per section, and the footer
 * (sign-out + unpair).
 */
private class SettingsListPane(
    private val tipCard: (@Composable () -> Unit)?,
    private val footer: @Composable () -> Unit,
    private val sections: List<SettingsSectionEntry>,
    private val wide: Boolean,
    private val selected: SettingsSectionEntry?,
    private val selectedKey: MutableState<String?>,
) {
    @Composable
    operator fun invoke(paneModifier: Modifier) {
        // paneModifier comes first in the chain, so the caller's constraints wrap the scrolling
        // and padding. navigationBarsPadding keeps the last rows clear of the system navigation
        // bar.
        Column(
            modifier = paneModifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(12.dp))

            // Optional tip card above the section rows.
            if (tipCard != null) {
                tipCard()
                Spacer(Modifier.height(12.dp))
            }

            // Every section as a row inside a single group. The selected
            // row is only highlighted in the wide layout.
            SettingsRowGroup {
                // Every row except the last gets a divider: with three sections lastIndex is 2, so
                // rows 0 and 1 get one and row 2 does not. Each row's click lambda is remembered
                // per selectedKey and entry.
                sections.forEachIndexed { idx, entry ->
                    SettingsRow(
                        title = stringResource(entry.titleRes),
                        subtitle = stringResource(entry.subtitleRes),
                        highlighted = wide && entry.key == selected?.key,
                        showDivider = idx < sections.lastIndex,
                        onClick = remember(selectedKey, entry) {
                            { selectedKey.value = entry.key }
                        },
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            footer()

            Spacer(Modifier.height(8.dp))
        }
    }
}
