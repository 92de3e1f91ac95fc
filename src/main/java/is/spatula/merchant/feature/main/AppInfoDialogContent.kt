/*
 * Draws an app-info dialog body from a class that holds every input and is called like a
 * composable function. The constructor takes the help state, health checks, printer state, problem
 * list and store details, and invoke lays them out as a fixed sequence of sections. The note text
 * lives in noteState, which the caller owns. The text field writes into it and the send button
 * reads it when clicked. A non-null onSend turns on both the note section and the send button, and
 * helpState drives the footer status line and locks input while a send is in progress.
 */
package `is`.spatula.merchant.feature.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.ui.ProblemCenter
import `is`.spatula.merchant.ui.components.DialogFooterStatus
import `is`.spatula.merchant.ui.components.HealthItem
import `is`.spatula.merchant.ui.components.HealthLevel
import `is`.spatula.merchant.ui.components.HealthRow
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.errorDark
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary

/**
 * Dialog body: a scrolling report (tablet, status, printers, problems and, when sending
 * help is enabled, a free-text note) above a pinned footer with the status line and buttons.
 */
internal class AppInfoDialogContent(
    private val helpState: MainViewModel.HelpState,
    private val checks: List<HealthItem>,
    private val printers: MainViewModel.AppInfoPrinters,
    private val problems: List<ProblemCenter.Problem>,
    private val onSend: ((String) -> Unit)?,
    private val noteState: MutableState<String>,
    private val storeName: String,
    private val storeId: String,
    private val isOnline: Boolean,
    private val keyboard: SoftwareKeyboardController?,
    private val onDismiss: () -> Unit,
) {
    /**
     * Marking invoke as operator lets a caller build the instance and then call it inside
     * composition. It reads the constructor values as plain fields, and only noteState is read as
     * observable state that can trigger recomposition here.
     */
    @Composable
    operator fun invoke() {
        // The weight on the inner Column is only available because that Column is a direct child
        // of this one; moving the body out of this Column would break the body-and-footer split.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Scrolls; weighted without fill so it only takes the room its content needs
            // and the footer below stays visible.
            Column(
                modifier =
                    Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .padding(start = Spacing.lg, end = Spacing.lg, top = Spacing.lg, bottom = Spacing.md),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = stringResource(R.string.app_info_title), color = textPrimary, fontSize = FontSize.heading, fontWeight = FontWeight.Bold)
                Text(
                    text = stringResource(R.string.app_info_subtitle),
                    modifier = Modifier.padding(top = Spacing.xs, bottom = Spacing.md),
                    color = textSecondary,
                    fontSize = FontSize.body,
                )

                // 1. Which tablet — name + id.
                Section(title = stringResource(R.string.app_info_section_tablet))
                InfoBlock {
                    // The online flag is passed next to the name and id, so the tablet block can
                    // show connectivity as well as identity.
                    AppInfoStoreBlock(storeName, storeId, isOnline)
                }

                // 2. Status — the section title carries the verdict.
                val attention = checks.count { it.level != HealthLevel.OK }
                // attention counts every check whose level is not OK. For example, checks of OK,
                // warning and error give 2, and 2 is passed both as the plural quantity and as the
                // format argument of the heading.
                if (attention == 0) {
                    Section(title = stringResource(R.string.app_info_section_status_ok))
                } else {
                    Section(title = pluralStringResource(R.plurals.app_info_section_status_issues, attention, attention))
                }
                // Dividers are drawn only between rows: index 0 gets none, so n checks draw n − 1
                // dividers. An empty list draws no rows, and its heading is the OK one because
                // attention is 0.
                checks.forEachIndexed { index, item ->
                    if (index > 0) HorizontalDivider(thickness = 1.dp, color = border)
                    HealthRow(item)
                }

                // 3. Printers.
                Section(title = stringResource(R.string.app_info_section_printers))
                // Binding printers to p lets the Loaded branch smart-cast and read p.rows.
                when (val p = printers) {
                    MainViewModel.AppInfoPrinters.Loading ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = textSecondary,
                                strokeWidth = 2.dp,
                            )
                            Text(
                                text = stringResource(R.string.app_info_printers_loading),
                                modifier = Modifier.padding(start = Spacing.sm),
                                color = textSecondary,
                                fontSize = FontSize.body,
                            )
                        }

                    MainViewModel.AppInfoPrinters.Failed ->
                        Text(
                            text = stringResource(R.string.app_info_printers_failed),
                            color = errorDark,
                            fontSize = FontSize.body,
                        )

                    is MainViewModel.AppInfoPrinters.Loaded ->
                        if (p.rows.isEmpty()) {
                            // A Loaded result with no rows gets a plain message instead of an
                            // empty InfoBlock.
                            Text(
                                text = stringResource(R.string.app_info_printers_none),
                                color = textSecondary,
                                fontSize = FontSize.body,
                            )
                        } else {
                            InfoBlock { AppInfoPrintersBlock(p) }
                        }
                }

                // 4. Problems.
                Section(title = stringResource(R.string.app_info_section_problems))
                // With no problems a text line is shown, so the section heading never stands
                // alone.
                if (problems.isEmpty()) {
                    Text(
                        text = stringResource(R.string.app_info_problems_none),
                        color = textSecondary,
                        fontSize = FontSize.body,
                    )
                } else {
                    // remember captures the clock once, when this branch first enters composition.
                    // Times in the problems block are therefore measured from a fixed point and do
                    // not move on recomposition while the dialog stays open.
                    val now = remember { System.currentTimeMillis() }
                    InfoBlock { AppInfoProblemsBlock(problems, now) }
                }

                // The note heading, explanation and field are shown only when a send callback
                // exists; without one the dialog is read-only.
                if (onSend != null) {
                    Section(title = stringResource(R.string.app_info_send_title))
                    Text(
                        text = stringResource(R.string.app_info_send_detail),
                        modifier = Modifier.padding(bottom = Spacing.sm),
                        color = textSecondary,
                        fontSize = FontSize.body,
                    )
                    // Input is cut to 500 characters before it is stored, so pasting 620
                    // characters keeps the first 500. The field is disabled while the state is
                    // Sending, so the note cannot change during a send.
                    OutlinedTextField(
                        value = noteState.value,
                        onValueChange = { noteState.value = it.take(500) },
                        label = { Text(stringResource(R.string.app_info_note_label)) },
                        placeholder = { Text(stringResource(R.string.health_help_placeholder)) },
                        supportingText = { AppInfoNoteSupport(noteState) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 88.dp),
                        enabled = helpState != MainViewModel.HelpState.Sending,
                    )
                }
            }

            // Pinned footer: status line + buttons, always visible under the scrolling body.
            HorizontalDivider(thickness = 1.dp, color = border)
            // Only Sent and Failed produce a footer status. Sent shows its reference. Failed picks
            // health_help_failed when noConnection is true and health_help_unavailable otherwise.
            // Every other state leaves the line out.
            when (val s = helpState) {
                is MainViewModel.HelpState.Sent ->
                    DialogFooterStatus(stringResource(R.string.app_info_sent, s.reference), hasError = false)
                is MainViewModel.HelpState.Failed ->
                    DialogFooterStatus(
                        stringResource(
                            if (s.noConnection) R.string.health_help_failed else R.string.health_help_unavailable,
                        ),
                        hasError = true,
                    )
                else -> Unit
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.md),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (onSend != null) {
                    // The pair captures onSend, already smart-cast to non-null inside this branch,
                    // together with the nullable keyboard. The click lambda can then call first
                    // without a null check.
                    val sendAndHide = onSend to keyboard
                    // A click hides the keyboard first, if there is one, and then passes the
                    // note's value as it is at that moment. Disabling the button during Sending
                    // stops repeated taps from starting a second send.
                    Button(
                        onClick = {
                            sendAndHide.second?.hide()
                            sendAndHide.first(noteState.value)
                        },
                        enabled = helpState != MainViewModel.HelpState.Sending,
                        colors =
                            ButtonDefaults.buttonColors(containerColor = textPrimary, contentColor = Color.White),
                        shape = RoundedCornerShape(10.dp),
                    ) {
                        // The label is chosen from helpState, so the button text can follow the
                        // send's progress.
                        AppInfoSendLabel(helpState)
                    }
                }
                // Flexible spacer pushing the dismiss button to the end.
                Box(Modifier.weight(1f))
                // Close has no enabled condition, so the dialog can be dismissed at any time, even
                // while a send is running.
                TextButton(
                    onClick = onDismiss,
                    content = { Text(stringResource(R.string.app_info_close)) },
                )
            }
        }
    }
}
