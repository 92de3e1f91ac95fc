/*
 * Turns the update state published by PlayUpdateManager into modal dialogs and keeps no state of
 * its own. Each emission from the manager's state flow recomposes this function, and the when
 * branch picks which dialog, if any, to draw. Control goes back to the manager only from the ready
 * dialog: its buttons call completeInstall or onFlowResult. The dialog then changes or disappears
 * only when the manager emits a different state.
 */
package `is`.spatula.merchant.ui.components

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.update.PlayUpdateManager
import `is`.spatula.merchant.core.update.PlayUpdateState
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textSecondary

/**
 * Observes [PlayUpdateManager.state] and renders the matching prompt:
 * a non-dismissable progress dialog while the download runs, or a "restart to update" dialog once
 * it lands. Nothing is shown while idle.
 */
@Composable
fun PlayUpdateHost(manager: PlayUpdateManager) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED by
    // default, so the dialog stops updating in the background and catches up on return.
    val state by manager.state.collectAsStateWithLifecycle()

    // Binding the value to current lets the Downloading branch smart-cast and read progress; the
    // delegated state property cannot be smart-cast.
    when (val current = state) {
        is PlayUpdateState.Downloading -> {
            // The empty onDismissRequest and confirmButton mean back presses and outside taps do
            // nothing, so this dialog stays until the manager moves out of Downloading.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {},
                title = { Text(stringResource(R.string.update_flexible_downloading_title)) },
                text = {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Read once to choose the bar and the label. For example, 0.42 gives a bar
                        // at 42% and the label 42, 1.0 gives 100, and -1 falls outside 0..1 and
                        // takes the indeterminate branch.
                        val progress = current.progress
                        // Out-of-range progress means the size is not known yet: show an indeterminate bar.
                        if (progress in 0f..1f) {
                            // The lambda reads current.progress again rather than the local, which
                            // holds the same value within this composition.
                            LinearProgressIndicator(
                                progress = { current.progress },
                                modifier = Modifier.fillMaxWidth(),
                                color = primary,
                            )
                            // toInt truncates rather than rounds, so 0.999 shows 99 and the label
                            // reaches 100 only at exactly 1.0.
                            Text(
                                text = stringResource(R.string.update_percent, (progress * 100).toInt()),
                                color = textSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        } else {
                            // Without a progress argument the bar animates continuously, because
                            // no fraction is known.
                            LinearProgressIndicator(
                                modifier = Modifier.fillMaxWidth(),
                                color = primary,
                            )
                        }
                    }
                },
                shape = Radius.sheetShape,
                containerColor = surfaceRaised,
            )
        }
        is PlayUpdateState.ReadyToInstall -> {
            // Dismissal is again a no-op, so the only exits are the two buttons. Restart calls
            // completeInstall, and Later reports Activity.RESULT_CANCELED through onFlowResult,
            // the same entry point used for an update flow result.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    Button(
                        onClick = { manager.completeInstall() },
                        shape = Radius.buttonShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = primary,
                            contentColor = Color.White,
                        ),
                    ) { Text(stringResource(R.string.update_flexible_restart)) }
                },
                dismissButton = {
                    TextButton(onClick = { manager.onFlowResult(Activity.RESULT_CANCELED) }) {
                        Text(stringResource(R.string.update_flexible_later))
                    }
                },
                icon = {
                    Icon(
                        imageVector = Icons.Filled.Update,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                },
                title = { Text(stringResource(R.string.update_flexible_ready_title)) },
                text = { Text(stringResource(R.string.update_flexible_ready_body)) },
                shape = Radius.sheetShape,
                containerColor = surfaceRaised,
            )
        }
        is PlayUpdateState.Idle -> Unit
    }
}
