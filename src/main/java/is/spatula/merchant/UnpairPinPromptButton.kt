/*
 * Confirm button of the unpair dialog that hands off to the PIN prompt by flipping two shared
 * visibility states.
 */
package `is`.spatula.merchant

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class UnpairPinPromptButton(
    private val showUnpairDialog: MutableState<Boolean>,
    private val showUnpairPinPrompt: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        TextButton(onClick = remember {
            {
                // Closing the dialog before opening the prompt keeps only one of the two visible.
                showUnpairDialog.value = false
                showUnpairPinPrompt.value = true
            }
        }) { Text(stringResource(R.string.action_unpair)) }
    }
}
