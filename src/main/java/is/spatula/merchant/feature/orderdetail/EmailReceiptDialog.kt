/*
 * Renders a dialog for emailing an order receipt, either to the customer's on-file address or to
 * one typed by staff, and reports the choice through onSend. The radio choice, the typed text and
 * whether it has been edited live in saveable local state. They are checked by isUsableEmail on
 * every recomposition to derive canSend, which gates both the Send button and the keyboard's Send
 * action. The OrderDetailViewModel.EmailReceiptState passed in decides what is shown: Sending
 * locks the controls, Sent swaps the form for a confirmation, and Failed shows the error and
 * relabels Send as retry. ChoiceRow draws each option as a bordered, clickable card, and
 * maskEmailForDisplay hides most of the on-file address wherever it appears.
 */
package `is`.spatula.merchant.feature.orderdetail

import android.util.Patterns
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.BorderWidthAccent
import `is`.spatula.merchant.ui.theme.BorderWidthHairline
import `is`.spatula.merchant.ui.theme.borderStrong
import `is`.spatula.merchant.ui.theme.error
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.successDeep
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.textTertiary

/**
 * Presents and sends a receipt email for an order.
 *
 * Defaults to the customer's on-file address if one is present AND a valid
 * email; otherwise the staff member can type any address. The on-file address
 * is shown PII-masked; typing overrides (or replaces) it. Standard email
 * validation gates the Send button.
 */

/** Masks [email] as `x***@domain`. */
fun maskEmailForDisplay(email: String): String {
    // Trimming before searching keeps surrounding spaces out of both halves. lastIndexOf splits at
    // the final '@' if there are several.
    val trimmed = email.trim()
    val at = trimmed.lastIndexOf('@')
    // A result of -1 (no '@') or 0 (empty local part) leaves nothing to split, so the trimmed
    // input comes back as is.
    if (at <= 0) return trimmed
    val local = trimmed.substring(0, at)
    // The domain keeps its leading '@', so joining it to the masked local part needs no separator.
    val domain = trimmed.substring(at)
    val keep = when {
        local.length <= 2 -> 1
        local.length <= 4 -> 2
        else -> 3
    }
    // The local part has at least one character here, so take(keep) always returns something.
    // Three stars are used whatever the hidden length, so the original length is not revealed.
    return local.take(keep) + "***" + domain
}

fun isUsableEmail(value: String?): Boolean {
    if (value.isNullOrBlank()) return false
    return Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches()
}

@Composable
fun EmailReceiptDialog(
    customerEmail: String?,
    state: OrderDetailViewModel.EmailReceiptState,
    onSend: (useOnFile: Boolean, customEmail: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Recomputed from the parameter on each recomposition, unlike the remembered choice below.
    val hasCustomer = isUsableEmail(customerEmail)
    // Default to the customer's address when it's a valid one on file;
    // otherwise open on the free-text row.
    var useOnFile by rememberSaveable { mutableStateOf(hasCustomer) }
    // Holds the raw typed text, spaces included; it is trimmed only when handed to onSend.
    var customEmail by rememberSaveable { mutableStateOf("") }
    // Set on the first edit and never cleared, so an untouched field never shows the
    // invalid-address error.
    var customTouched by rememberSaveable { mutableStateOf(false) }

    val customValid = isUsableEmail(customEmail)
    val sending = state == OrderDetailViewModel.EmailReceiptState.Sending
    val canSend = !sending && (if (useOnFile) hasCustomer else customValid)

    // Back presses and outside taps are ignored while a send is in flight, so the dialog cannot
    // close mid-request.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        confirmButton = {
            if (state is OrderDetailViewModel.EmailReceiptState.Sent) {
                // After delivery the only action is Done, which just dismisses.
                Button(
                    onClick = onDismiss,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primary,
                        contentColor = Color.White,
                    ),
                ) {
                    Text(stringResource(R.string.common_done))
                }
            } else {
                // With the on-file option, the custom address is passed as null so the caller uses
                // the stored one. Otherwise the trimmed typed text is sent.
                Button(
                    onClick = {
                        onSend(useOnFile, if (useOnFile) null else customEmail.trim())
                    },
                    enabled = canSend,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primary,
                        contentColor = Color.White,
                    ),
                ) {
                    // While sending, the spinner replaces the label; canSend is also false then,
                    // so the button is disabled.
                    if (sending) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // After a failure the form stays editable, so staff can change the address
                        // and press the relabeled button to try again.
                        Text(
                            text = stringResource(
                                if (state is OrderDetailViewModel.EmailReceiptState.Failed) {
                                    R.string.email_receipt_retry
                                } else {
                                    R.string.email_receipt_send
                                },
                            ),
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        },
        dismissButton = {
            // No "Cancel" once the receipt has been delivered; "Done" stands alone.
            if (state !is OrderDetailViewModel.EmailReceiptState.Sent) {
                // Cancel is disabled during a send, matching the ignored dismiss request above.
                TextButton(
                    onClick = onDismiss,
                    enabled = !sending,
                ) {
                    Text(stringResource(R.string.common_cancel))
                }
            }
        },
        title = { Text(stringResource(R.string.email_receipt_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // In the Sent state the form is replaced entirely by the confirmation line.
                if (state is OrderDetailViewModel.EmailReceiptState.Sent) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = successDeep,
                        )
                        Spacer(Modifier.width(10.dp))
                        // The on-file address stays masked; a typed address is shown as entered.
                        val sentTo = if (hasCustomer &&
                            state.address.equals(customerEmail!!.trim(), ignoreCase = true)
                        ) {
                            maskEmailForDisplay(state.address)
                        } else {
                            // A typed address that differs from the on-file one is shown exactly
                            // as the state reports it.
                            state.address
                        }
                        // The chosen address is passed as the format argument of the
                        // sent-confirmation string.
                        Text(
                            text = stringResource(R.string.email_receipt_sent, sentTo),
                            color = textPrimary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else {
                    // The on-file option exists only for a usable address; otherwise the
                    // typed-address row is the only choice.
                    if (hasCustomer) {
                        // The !! follows from hasCustomer being true in this branch.
                        ChoiceRow(
                            selected = useOnFile,
                            enabled = !sending,
                            label = stringResource(R.string.email_receipt_option_customer),
                            subtitle = maskEmailForDisplay(customerEmail!!),
                            onClick = { useOnFile = true },
                        )
                    }
                    // This row is always present. Its text field appears only while it is
                    // selected, and switching away hides the field but keeps customEmail's text
                    // for when it is chosen again.
                    ChoiceRow(
                        selected = !useOnFile,
                        enabled = !sending,
                        label = stringResource(R.string.email_receipt_option_other),
                        subtitle = null,
                        onClick = { useOnFile = false },
                        trailing = if (!useOnFile) {
                            {
                                // Error only after an edit, on non-blank text that fails
                                // validation. An untouched or emptied field shows none, while
                                // "jane@" shows it.
                                val showError = customTouched && customEmail.isNotBlank() && !customValid
                                // The keyboard's Send action repeats the button's logic: it checks
                                // canSend and sends the trimmed typed address, with useOnFile
                                // false.
                                OutlinedTextField(
                                    value = customEmail,
                                    onValueChange = {
                                        customEmail = it
                                        customTouched = true
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !sending,
                                    placeholder = { Text(stringResource(R.string.email_receipt_placeholder)) },
                                    isError = showError,
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Email,
                                        imeAction = ImeAction.Send,
                                    ),
                                    keyboardActions = KeyboardActions(
                                        onSend = {
                                            if (canSend) onSend(false, customEmail.trim())
                                        },
                                    ),
                                    singleLine = true,
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedBorderColor = primary,
                                        unfocusedBorderColor = borderStrong,
                                    ),
                                )
                                // The message sits under the field inside the same trailing block,
                                // so it hides together with the field.
                                if (showError) {
                                    Text(
                                        text = stringResource(R.string.email_receipt_error_invalid),
                                        color = error,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        } else {
                            // A null trailing makes ChoiceRow skip its indented content column
                            // entirely.
                            null
                        },
                    )

                    // Explains why no on-file option is offered when the customer has no usable
                    // address.
                    if (!hasCustomer) {
                        Text(
                            text = stringResource(R.string.email_receipt_no_customer_email),
                            color = textTertiary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // Shown under the still-usable form, so the message stays visible while the
                    // address is corrected and retried.
                    if (state is OrderDetailViewModel.EmailReceiptState.Failed) {
                        Text(
                            text = state.message,
                            color = error,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        },
        containerColor = surfaceRaised,
    )
}

// ─── Choice row ──────────────────────────────────────────────────────────────

@Composable
private fun ChoiceRow(
    selected: Boolean,
    enabled: Boolean,
    label: String,
    subtitle: String?,
    onClick: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The whole bordered card toggles the choice, not just the small radio.
    val shape = RoundedCornerShape(10.dp)
    // Clipping comes before border and clickable, so the press ripple follows the rounded corners.
    // Padding comes after clickable, so the padded area also responds to taps. Selection thickens
    // the border and switches it to the primary color.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(
                width = if (selected) BorderWidthAccent else BorderWidthHairline,
                color = if (selected) primary else borderStrong,
                shape = shape,
            )
            .clickable(enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The radio gets the same onClick as the card. Its checked state comes only from the
            // caller's selected flag.
            RadioButton(
                selected = selected,
                onClick = onClick,
                enabled = enabled,
                colors = RadioButtonDefaults.colors(selectedColor = primary),
            )
            // Stacks the label above the optional subtitle beside the radio.
            Column(verticalArrangement = Arrangement.Top) {
                Text(
                    text = label,
                    color = textPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // A null subtitle leaves only the label, as for the typed-address option.
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        color = textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // Trailing content is indented under the radio row and sits inside the same bordered card.
        if (trailing != null) {
            Column(
                modifier = Modifier.padding(start = 12.dp, end = 6.dp, bottom = 6.dp),
                verticalArrangement = Arrangement.Top,
            ) { trailing() }
        }
    }
}
