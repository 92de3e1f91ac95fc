package `is`.spatula.merchant.feature.main

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Operator-facing snackbar collector for [MainScreen]. Each emitted string
 * is shown in the shared [snackbarHostState] with default settings.
 */
internal class MainScreenStringCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    /**
     * Strings are shown in emission order, each after the previous snackbar closes.
     */
    override suspend fun emit(value: String) {
        // showSnackbar() suspends until the snackbar is dismissed; the
        // result is not needed here.
        snackbarHostState.showSnackbar(value)
    }
}
