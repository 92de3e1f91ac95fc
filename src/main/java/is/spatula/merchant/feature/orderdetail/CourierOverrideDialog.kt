/*
 * Shows a confirmation dialog that lets the user move a courier order's status forward on the
 * courier's behalf. The current status goes through overrideOptionsFor to get the forward-only
 * targets. When that list is empty and a blocked status is given, labelForStatus turns the blocked
 * status into a single fallback option. The selected option is Compose state tied to that list. It
 * drives both the explanatory message and the highlighted choice, and it is passed to onConfirm
 * only when the confirm button is pressed. If no option can be built, nothing is drawn.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.components.pressScale
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.accent
import `is`.spatula.merchant.ui.theme.accentSoft
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.warningStrong

// Статус курьера можно продвигать только вперёд по воронке; назад здесь не предлагаем.
private fun labelForStatus(status: String): Int? = when (status) {
    "delivering" -> R.string.courier_override_to_delivering
    "completed" -> R.string.courier_override_to_completed
    else -> null
}

/**
 * The order of the list matters, because the first entry becomes the default selection. For
 * example, "ready" gives delivering then completed, while "completed" or any unknown string gives
 * an empty list.
 */
private fun overrideOptionsFor(currentStatus: String): List<OverrideOption> = when (currentStatus) {
    "ready" -> listOf(
        OverrideOption("delivering", R.string.courier_override_to_delivering),
        OverrideOption("completed", R.string.courier_override_to_completed)
    )
    "delivering" -> listOf(
        OverrideOption("completed", R.string.courier_override_to_completed)
    )
    else -> emptyList()
}

/**
 * Диалог смены статуса вместо курьера. [blockedStatus] != null — диалог становится «блокер»:
 * объясняет причину и заранее выбирает [blockedStatus], если он есть среди вариантов
 * (если вариантов от текущего статуса нет, предлагается только он). Иначе — обычный override,
 * стартуя с первого статуса воронки от текущего.
 */
@Composable
fun CourierOverrideDialog(
    currentStatus: String,
    blockedStatus: String? = null,
    onDismiss: () -> Unit,
    onConfirm: (target: String) -> Unit
) {
    // The list is rebuilt whenever either input changes. The ifEmpty fallback runs only when the
    // current status has no forward targets of its own.
    val options = remember(currentStatus, blockedStatus) {
        overrideOptionsFor(currentStatus)
            .ifEmpty {
                // Example: current "completed" with blocked "delivering" yields a single
                // delivering option. With blocked "ready", labelForStatus returns null and the
                // list stays empty.
                if (blockedStatus != null) labelForStatus(blockedStatus)
                    ?.let { listOf(OverrideOption(blockedStatus, it)) }.orEmpty()
                else emptyList()
            }
    }
    // With no options the composable emits nothing and calls neither callback, so the dialog
    // simply does not appear.
    if (options.isEmpty()) return

    // The selection is keyed on options, so a new list resets it. It prefers the blocked status
    // when that status is in the list, and otherwise takes the first option. Example: current
    // "ready" with blocked "completed" starts on completed, while with no blocked status it starts
    // on delivering. first() cannot throw, because the empty case already returned above.
    var selected by remember(options) { mutableStateOf(options.find { it.status == blockedStatus } ?: options.first()) }

    // Confirm passes only the selected status string. Both the cancel button and a dismiss request
    // from outside the dialog go to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val confirmInteraction = remember { MutableInteractionSource() }
            Button(
                onClick = { onConfirm(selected.status) },
                modifier = Modifier.pressScale(confirmInteraction).height(Sizes.buttonHeight),
                shape = Radius.buttonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = warningStrong,
                    contentColor = Color.White
                ),
                interactionSource = confirmInteraction
            ) { Text(text = stringResource(R.string.courier_override_confirm), fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(text = stringResource(R.string.courier_override_cancel)) }
        },
        title = {
            Text(
                text = stringResource(
                    if (blockedStatus != null) R.string.courier_blocked_title
                    else R.string.courier_override_title
                ),
                color = textPrimary,
                fontWeight = FontWeight.SemiBold
            )
        },
        text = {
            Column {
                // The blocker explanation and its spacer sit above the regular message and appear
                // only when blockedStatus is set.
                if (blockedStatus != null) {
                    Text(
                        text = stringResource(R.string.courier_blocked_message),
                        color = textSecondary,
                        fontSize = FontSize.label,
                        lineHeight = 20.sp
                    )
                    Spacer(Modifier.height(Spacing.md))
                }
                // This message is formatted with the selected option's label, so it changes as
                // soon as another option is tapped.
                Text(
                    text = stringResource(R.string.courier_override_message, stringResource(selected.labelRes)),
                    color = textSecondary,
                    fontSize = FontSize.label,
                    lineHeight = 20.sp
                )
                // Choice boxes appear only when there are two or more options. With a single
                // option, such as current "delivering" or the blocked fallback, the message alone
                // names the target.
                if (options.size > 1) {
                    Spacer(Modifier.height(Spacing.lg))
                    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                        options.forEach { option ->
                            val isSelected = option.status == selected.status
                            // Tapping a box replaces selected, which recomposes both this
                            // highlight and the message above. The selected box gets the
                            // accentSoft background and a 1.5 dp accent border, while the others
                            // get surfaceInset and a 1 dp border.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = Sizes.touchTarget)
                                    .bounceClick { selected = option }
                                    .clip(Radius.buttonShape)
                                    .background(if (isSelected) accentSoft else surfaceInset)
                                    .border(
                                        width = if (isSelected) 1.5.dp else 1.dp,
                                        color = if (isSelected) accent else border,
                                        shape = Radius.buttonShape
                                    )
                                    .padding(vertical = Spacing.md),
                                contentAlignment = Alignment.Center
                            ) {
                                // The label turns accent-coloured for the selected option so it
                                // matches the border, and uses textPrimary otherwise.
                                Text(
                                    text = stringResource(option.labelRes),
                                    color = if (isSelected) accent else textPrimary,
                                    fontSize = FontSize.label,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 18.sp
                                )
                            }
                        }
                    }
                }
            }
        },
        containerColor = surfaceRaised
    )
}
