/*
 * Builds the EOD report settings section from three sources: the shared UI state supplies the
 * report, the date, and the saving and loading flags. The view model's flow supplies the print
 * configuration, and the scheduler supplies the auto-print switch and time. The section receives
 * callbacks for day navigation, loading, printing, config changes and auto-print changes, all
 * routed back to the view model.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import `is`.spatula.merchant.core.scheduling.EodAutoPrintScheduler

internal class EodReportSectionContent(
    private val viewModel: SettingsViewModel,
    private val uiState: State<SettingsViewModel.UiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val context = LocalContext.current
        val configState = viewModel.eodPrintConfig.collectAsState()
        val eodReport = uiState.value.eodReport
        val isSaving = uiState.value.isSaving
        val eodDate = uiState.value.eodDate
        val isEodLoading = uiState.value.isEodLoading
        // Bound method references are remembered per view model, so each recomposition passes
        // identical callbacks instead of fresh ones.
        val eodPrevDay = remember(viewModel) { viewModel::eodPrevDay }
        val eodNextDay = remember(viewModel) { viewModel::eodNextDay }
        val loadEodReport = remember(viewModel) { viewModel::loadEodReport }
        val printEodReport = remember(viewModel) { viewModel::printEodReport }
        val config = configState.value
        val onSectionChange = remember(viewModel) { viewModel::setEodPrintSection }
        // These two are remembered without keys, so the scheduler is queried only when this
        // content first enters composition; later changes are not re-read here.
        val eodAutoPrintEnabled = remember { EodAutoPrintScheduler.isEnabled(context) }
        val eodAutoPrintTime = remember { EodAutoPrintScheduler.getTime(context) }
        // The lambda is keyed on context too, because it captures context and passes it to
        // setEodAutoPrint with the toggle state and time string.
        val onAutoPrintChange = remember(viewModel, context) {
            { enabled: Boolean, time: String ->
                viewModel.setEodAutoPrint(context, enabled, time)
            }
        }
        EodReportSection(
            eodReport = eodReport,
            isSaving = isSaving,
            eodDate = eodDate,
            isEodLoading = isEodLoading,
            onEodPrevDay = eodPrevDay,
            onEodNextDay = eodNextDay,
            onLoadEodReport = loadEodReport,
            onPrintEodReport = printEodReport,
            printConfig = config,
            onPrintConfigChange = onSectionChange,
            eodAutoPrintEnabled = eodAutoPrintEnabled,
            eodAutoPrintTime = eodAutoPrintTime,
            onEodAutoPrintChange = onAutoPrintChange,
        )
    }
}
