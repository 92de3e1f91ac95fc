/*
 * Collects a four-digit manager PIN on an on-screen pad, shows progress as filled dots, and
 * submits by itself once the last digit is entered. The caller's suspend onAuthorize returns
 * Authorized with a token, which is passed to onAuthorized, or Rejected with a reason, which is
 * shown in red while the PIN is cleared for another try. While the check runs, a spinner replaces
 * the pad and both cancel paths are disabled. When visible is false nothing is drawn and none of
 * the dialog's state is created.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.Elevation
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.borderStrong
import `is`.spatula.merchant.ui.theme.error
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Sets both the number of dots drawn and the length that triggers submission; the pad stops
 * accepting digits once this length is reached.
 */
private const val PIN_LENGTH = 4

@Composable
fun ManagerPinDialog(
    visible: Boolean,
    title: String,
    body: String,
    onAuthorize: suspend (String) -> ManagerPinResult,
    onAuthorized: (String) -> Unit,
    onCancel: () -> Unit,
) {
    if (!visible) return

    var pin by remember { mutableStateOf("") }
    var isVerifying by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // Past the early return visible is always true, so the key never changes while shown and this
    // runs once each time the dialog enters composition.
    LaunchedEffect(visible) {
        pin = ""
        errorMessage = null
        isVerifying = false
    }

    // Submit automatically once the full PIN has been entered.
    LaunchedEffect(pin) {
        // The isVerifying guard keeps one four-digit entry from being submitted twice. For
        // example, typing 1, 2, 3, 4 makes the length 4, which starts exactly one check.
        if (pin.length == PIN_LENGTH && !isVerifying) {
            isVerifying = true
            errorMessage = null
            // Runs in the remembered scope rather than this effect's scope, so later restarts of
            // the effect on pin changes do not cancel the check; it is still cancelled if the
            // dialog leaves composition.
            coroutineScope.launch {
                when (val result = onAuthorize(pin)) {
                    is ManagerPinResult.Authorized -> {
                        isVerifying = false
                        // Clears the PIN before handing on the token, so the dots empty and the
                        // pad returns if the caller keeps the dialog shown.
                        pin = ""
                        onAuthorized(result.pinVerificationToken)
                    }
                    is ManagerPinResult.Rejected -> {
                        isVerifying = false
                        // Empties the PIN so the next attempt starts from zero digits; the reason
                        // stays visible until a later submission resets it.
                        pin = ""
                        errorMessage = result.reason
                    }
                }
            }
        }
    }

    // Outside taps and back presses are ignored during a check. confirmButton is empty because
    // submission happens without a button.
    AlertDialog(
        onDismissRequest = { if (!isVerifying) onCancel() },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onCancel, enabled = !isVerifying) {
                Text(stringResource(R.string.action_cancel))
            }
        },
        icon = {},
        title = {
            Text(
                text = title,
                color = textPrimary,
                fontSize = FontSize.heading,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = body,
                    color = textSecondary,
                    fontSize = FontSize.label,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.height(Spacing.xl))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(PIN_LENGTH) { index ->
                        val filled = index < pin.length
                        // A dot is filled when its index is below the PIN length. For example,
                        // with "12" entered, dots 0 and 1 use primary and dots 2 and 3 use
                        // borderStrong.
                        Box(
                            modifier = Modifier
                                .size(14.dp)
                                .clip(CircleShape)
                                .background(if (filled) primary else borderStrong),
                        )
                    }
                }
                // The spacer and the message are added only when there is an error, so the layout
                // does not reserve space for it otherwise.
                errorMessage?.let { message ->
                    Spacer(Modifier.height(Spacing.md))
                    Text(
                        text = message,
                        color = error,
                        fontSize = FontSize.caption,
                        fontWeight = FontWeight.Medium,
                    )
                }
                Spacer(Modifier.height(Spacing.xl))
                // Showing the spinner instead of the pad means no digits or backspaces can change
                // pin while onAuthorize runs.
                if (isVerifying) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = primary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    PinPad(
                        onDigitPress = { digit ->
                            if (pin.length < PIN_LENGTH) {
                                pin += digit
                            }
                        },
                        onBackspace = {
                            if (pin.isNotEmpty()) {
                                pin = pin.dropLast(1)
                                // After a rejection the PIN is already empty, so this branch
                                // cannot run. Typing digits does not clear the message either; it
                                // stays until the next submission.
                                errorMessage = null
                            }
                        },
                    )
                }
            }
        },
        shape = Radius.sheetShape,
        containerColor = surfaceRaised,
        iconContentColor = primary,
        titleContentColor = textPrimary,
        textContentColor = textSecondary,
        tonalElevation = Elevation.flat,
    )
}
