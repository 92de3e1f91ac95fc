/*
 * Renders the health-check dialog body from state the caller owns: the issue list, the
 * help-message text held in a MutableState, the sending flag, and the result or error strings. The
 * caller is expected to move helpSending to true while a request runs and then set helpResult or
 * helpError. Pressing the send button passes the trimmed message to onGetHelp. Once helpResult is
 * non-null, the input field disappears and the send button stays disabled, so the form sends at
 * most one successful request per result.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary

import kotlin.text.take

/**
 * Content of the health-check dialog: the scrollable issue list and help form,
 * followed by the footer status and actions.
 */
@Composable
private fun HealthCheckDialogContent(
    helpResult: String?,
    helpError: String?,
    items: List<HealthItem>,
    onGetHelp: ((message: String) -> Unit)?,
    helpSending: Boolean,
    helpMessage: MutableState<String>,
    keyboard: SoftwareKeyboardController?,
    onDismiss: () -> Unit,
) {
    Column {
        // weight(1f, fill = false) lets the scrolling area take only the height it needs, up to
        // what remains. A long issue list then scrolls instead of pushing the divider and footer
        // row off the dialog.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(Spacing.lg),
        ) {
            // all() is true for an empty list, so a dialog with no items shows the all-OK title
            // and detail.
            val allOk = items.all { it.level == HealthLevel.OK }
            Text(
                stringResource(
                    if (allOk) R.string.health_all_ok_title else R.string.health_title
                ),
                color = textPrimary,
                fontSize = FontSize.heading,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(
                    if (allOk) R.string.health_all_ok_detail else R.string.health_some_issues_detail
                ),
                color = textSecondary,
                fontSize = FontSize.body,
                modifier = Modifier.padding(top = 4.dp, bottom = Spacing.md),
            )

            // Dividers go only between rows, never before the first one; three items produce two
            // dividers.
            items.forEachIndexed { i, item ->
                if (i > 0) HorizontalDivider(thickness = 1.dp, color = border)
                HealthRow(item)
            }

            // When no help callback is given, the whole help section is left out, and so is the
            // send button below.
            if (onGetHelp != null) {
                SpacerMd()
                Text(
                    stringResource(R.string.health_help_title),
                    color = textPrimary,
                    fontSize = FontSize.emphasis,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    stringResource(R.string.health_help_detail),
                    color = textSecondary,
                    fontSize = FontSize.body,
                    modifier = Modifier.padding(top = 2.dp, bottom = Spacing.sm),
                )
                // After a result arrives, the field is removed, leaving the footer status as the
                // visible confirmation.
                if (helpResult == null) {
                    // onValueChange keeps at most 500 characters, so pasting 700 characters stores
                    // the first 500 and the counter reads 500/500. The field is disabled while a
                    // send is in progress.
                    OutlinedTextField(
                        value = helpMessage.value,
                        onValueChange = { helpMessage.value = it.take(500) },
                        enabled = !helpSending,
                        label = { Text(stringResource(R.string.health_help_message_label)) },
                        placeholder = { Text(stringResource(R.string.health_help_message_hint)) },
                        supportingText = { Text("${helpMessage.value.length}/500") },
                        maxLines = 6,
                        minLines = 3,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            cursorColor = textPrimary,
                            focusedBorderColor = textPrimary,
                            focusedLabelColor = textPrimary,
                        ),
                    )
                }
            }
        }

        HorizontalDivider(thickness = 1.dp, color = border)
        // A result takes precedence over an error if both are set. When neither is set, no status
        // line is drawn above the buttons.
        when {
            helpResult != null -> DialogFooterStatus(helpResult, isError = false)
            helpError != null -> DialogFooterStatus(helpError, isError = true)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onGetHelp != null) {
                // The keyboard is hidden before the callback runs, and the message is trimmed, so
                // "  hi " is sent as "hi". The button is enabled only when nothing is sending and
                // no result exists yet.
                OutlinedButton(
                    onClick = {
                        keyboard?.hide()
                        onGetHelp(helpMessage.value.trim())
                    },
                    enabled = !helpSending && helpResult == null,
                    shape = RoundedCornerShape(10.dp),
                ) {
                    // The label changes to the sending text for as long as helpSending is true.
                    Text(stringResource(if (helpSending) R.string.health_help_sending else R.string.health_help_action))
                }
            }
            // This weighted empty box takes up the spare width, pushing the dismiss button to the
            // far end of the row.
            Box(Modifier.weight(1f))
            // Dismiss is never disabled, so the dialog can be closed even while a help request is
            // still sending.
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.health_action_dismiss)) }
        }
    }
}
