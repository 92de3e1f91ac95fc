package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

/**
 * Scheduled-orders section of the settings screen. Collects the promote and
 * lookahead values from the ViewModel and passes remembered setter references.
 */
internal class ScheduledOrdersContent(
    private val viewModel: SettingsViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each collectAsState subscribes while this content is composed, and every emission
        // recomposes the section with the new value.
        val promoteMinutes by viewModel.schedulePromoteMinutes.collectAsState()
        val lookaheadHours by viewModel.scheduleLookaheadHours.collectAsState()
        // Setter references are remembered per ViewModel so recompositions hand the section the
        // same callbacks.
        ScheduledOrdersSection(
            promoteMinutes = promoteMinutes,
            lookaheadHours = lookaheadHours,
            onPromoteMinutesChange = remember(viewModel) { viewModel::setSchedulePromoteMinutes },
            onLookaheadHoursChange = remember(viewModel) { viewModel::setScheduleLookaheadHours },
        )
    }
}
