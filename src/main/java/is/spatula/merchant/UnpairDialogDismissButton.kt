/*
 * Cancel button for the unpair dialog: clicking it writes false into the shared dialog-visibility
 * state.
 */
package `is`.spatula.merchant

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class UnpairDialogDismissButton(
    private val showUnpairDialog: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // Remembered with no keys, so the same lambda is reused across recompositions.
        TextButton(onClick = remember {
            { showUnpairDialog.value = false }
        }) { Text(stringResource(R.string.action_cancel)) }
    }
}
