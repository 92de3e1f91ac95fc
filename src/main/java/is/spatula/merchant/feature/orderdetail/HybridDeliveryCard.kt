/*
 * Renders the hybrid-order delivery choice block in Compose, along with the two dialogs that go
 * with it. HybridDeliveryCard keeps no state of its own: the caller passes flags such as
 * selfDeliveryChosen, isQuoting and courierLockReason, receives taps through callbacks, and
 * recomposes with new values. A lock reason string is matched against the LOCK_ constants in two
 * places: lockSubtitleRes picks the locked card's subtitle and lockCopyRes picks the lock dialog's
 * title and body, so both when blocks must cover the same reasons. ChoiceCard, SandboxCardRow and
 * HybridErrorRow build the card's parts, and the caller decides when to show CourierLockedDialog
 * and TestCardPickerDialog.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Hardware
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.SandboxCardDto
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.accent
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.statusLate
import `is`.spatula.merchant.ui.theme.statusLateBg
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.warningLight
import `is`.spatula.merchant.ui.theme.warningStrong

// Reasons the courier option is locked, as passed in courierLockReason.
const val LOCK_NO_CARD = "NO_CARD"

/**
 * Reasons are matched by exact string equality in lockSubtitleRes and lockCopyRes. A caller's
 * value that differs in case or spelling falls through to the no-card copy.
 */
const val LOCK_CARD_EXPIRED = "CARD_EXPIRED"

const val LOCK_PAYTO_INACTIVE = "PAYTO_INACTIVE"

const val LOCK_PAYTO_PENDING = "PAYTO_PENDING"

const val LOCK_NO_PAYTO = "NO_PAYTO"

// Minimum width at which the two choice cards sit side by side.
private val CHOICE_ROW_MIN_WIDTH = 440.dp

/**
 * The delivery-arrangement choice for a hybrid order: deliver it yourself
 * or send a courier. Once [selfDeliveryChosen] is set, the card shows a
 * link to send a courier instead.
 *
 * A non-null [courierLockReason] locks the courier option; taps then go
 * to [onLockedCourier]. A non-null [sandboxCardLabel] shows the current
 * sandbox test card with a tap to change it.
 */
@Composable
fun HybridDeliveryCard(
    selfDeliveryChosen: Boolean,
    isQuoting: Boolean,
    hybridError: String?,
    onDeliverSelf: () -> Unit,
    onSendCourier: () -> Unit,
    courierLockReason: String? = null,
    onLockedCourier: () -> Unit = {},
    sandboxCardLabel: String? = null,
    isSwitchingTestCard: Boolean = false,
    onChangeTestCard: () -> Unit = {},
) {
    // Any lock reason locks the courier option.
    val courierLocked = courierLockReason != null
    // The locked-or-not routing is chosen once here for the text link in the self-delivery branch.
    // The courier choice card below makes the same choice inline, so both entry points reach
    // onLockedCourier while a lock reason is set.
    val sendCourierClick = if (courierLocked) onLockedCourier else onSendCourier
    // Content padding is zero so the header Row's inset background spans the block's full width.
    // The body Column below adds its own padding instead.
    DetailBlock(contentPadding = PaddingValues(0.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(surfaceInset)
                .padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.DeliveryDining,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = textSecondary,
            )
            // The header title follows the mode. Weight 1f gives it the width left after the icon,
            // and it is cut to one ellipsized line so the strip keeps a single-row height.
            Text(
                text = stringResource(
                    if (selfDeliveryChosen) R.string.hybrid_self_chosen_title
                    else R.string.hybrid_card_title,
                ),
                modifier = Modifier.weight(1f),
                color = textPrimary,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // The error banner and the sandbox row sit outside the mode branch, so they appear whether
        // or not self-delivery has been chosen.
        Column(
            modifier = Modifier.padding(Spacing.blockPaddingVertical),
        ) {
            // A null hybridError omits both the banner and its spacer, so no empty gap is left
            // above the subtitle.
            if (hybridError != null) {
                HybridErrorRow(error = hybridError)
                Spacer(Modifier.height(Spacing.controlGap))
            }

            // Once self-delivery is chosen, the two choice cards are replaced by a subtitle and a
            // single link back to the courier path.
            if (selfDeliveryChosen) {
                Text(
                    text = stringResource(R.string.hybrid_self_chosen_subtitle),
                    color = textSecondary,
                    fontSize = 12.5.sp,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(Spacing.controlGap))
                // One text link to switch to a courier instead; a leading
                // spinner shows while a quote is in flight.
                Row(
                    modifier = Modifier
                        .clip(Radius.controlShape)
                        .bounceClick(
                            enabled = !isQuoting,
                            onClick = { sendCourierClick() },
                        )
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The spinner and the disabled link both follow isQuoting, so a second quote
                    // request cannot start from this link while one is running. A locked link
                    // stays tappable when not quoting and routes to onLockedCourier.
                    if (isQuoting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(13.dp),
                            color = accent,
                            strokeWidth = 2.dp,
                        )
                    }
                    Text(
                        text = stringResource(R.string.hybrid_send_courier_instead),
                        color = accent,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 16.sp,
                    )
                }
            } else {
                Text(
                    text = stringResource(R.string.hybrid_card_subtitle),
                    color = textSecondary,
                    fontSize = 12.5.sp,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(Spacing.md))

                // The cards are lambdas taking a Modifier so the same content can be placed in
                // either layout below. Weight exists only in RowScope, so the caller of each
                // lambda supplies the sizing.
                val selfCard: @Composable (Modifier) -> Unit = { modifier ->
                    ChoiceCard(
                        icon = Icons.Default.Hardware,
                        accentColor = accent,
                        badgeBackground = surfaceRaised,
                        title = stringResource(R.string.hybrid_choice_self_title),
                        subtitle = stringResource(R.string.hybrid_choice_self_subtitle),
                        isLoading = isQuoting,
                        enabled = !isQuoting,
                        modifier = modifier,
                        onClick = onDeliverSelf,
                    )
                }
                // When locked, the courier card is greyed: secondary tint, border-coloured badge
                // and muted title. Its subtitle comes from lockSubtitleRes. The onClick passed
                // here still gives way to isLoading inside ChoiceCard, so no tap gets through
                // while quoting, locked or not.
                val courierCard: @Composable (Modifier) -> Unit = { modifier ->
                    ChoiceCard(
                        icon = Icons.Default.DeliveryDining,
                        accentColor = if (courierLocked) textSecondary else accent,
                        badgeBackground = if (courierLocked) border else surfaceRaised,
                        title = stringResource(
                            if (courierLocked) R.string.hybrid_choice_courier_locked_title
                            else R.string.hybrid_choice_courier_ready_title,
                        ),
                        subtitle = stringResource(
                            if (courierLocked) lockSubtitleRes(courierLockReason)
                            else R.string.hybrid_choice_courier_ready_subtitle,
                        ),
                        isLoading = isQuoting,
                        // A locked tap still reaches onLockedCourier so the
                        // merchant learns why.
                        enabled = true,
                        modifier = modifier,
                        muted = courierLocked,
                        onClick = if (courierLocked) onLockedCourier else onSendCourier,
                    )
                }

                // The two choice cards sit side by side when there is room,
                // and stack otherwise.
                BoxWithConstraints {
                    // For example, a 480dp-wide block is at least 440dp, so the cards share a row.
                    // A 360dp block falls below the threshold and stacks them.
                    if (maxWidth >= CHOICE_ROW_MIN_WIDTH) {
                        // IntrinsicSize.Min sizes the row to its taller child. Combined with
                        // fillMaxHeight on each card, this makes both cards the same height even
                        // when one title wraps to two lines.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(IntrinsicSize.Min),
                            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                        ) {
                            // Equal weights split the width left after the Spacing.sm gap in half,
                            // one half per card.
                            selfCard(Modifier.weight(1f).fillMaxHeight())
                            courierCard(Modifier.weight(1f).fillMaxHeight())
                        }
                    } else {
                        // When stacked, each card takes the full width. Their heights are
                        // independent, each at least ChoiceCard's 104dp minimum.
                        Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                            selfCard(Modifier.fillMaxWidth())
                            courierCard(Modifier.fillMaxWidth())
                        }
                    }
                }
            }
            // The sandbox row appears only when the caller supplies a label. It is the only entry
            // point to onChangeTestCard in this card.
            if (sandboxCardLabel != null) {
                Spacer(Modifier.height(Spacing.md))
                SandboxCardRow(
                    label = sandboxCardLabel,
                    loading = isSwitchingTestCard,
                    onChange = onChangeTestCard,
                )
            }
        }
    }
}

/**
 * Banner showing the current sandbox test card; tapping it calls
 * [onChange]. While [loading], a spinner replaces the change label and
 * taps are ignored.
 */
@Composable
private fun SandboxCardRow(
    label: String,
    loading: Boolean,
    onChange: () -> Unit,
) {
    // Clip comes before background so the warning fill takes the rounded shape. bounceClick
    // precedes padding, so the padded area is part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.controlShape)
            .background(warningLight)
            .bounceClick(enabled = !loading, onClick = { onChange() })
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        Icon(
            imageVector = Icons.Default.Science,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = warningStrong,
        )
        // The label is inserted into a format string resource, and weight 1f lets it take the
        // space between the icon and the trailing element.
        Text(
            text = stringResource(R.string.hybrid_sandbox_label, label),
            modifier = Modifier.weight(1f),
            color = warningStrong,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 17.sp,
        )
        // While switching, the spinner replaces the change label and the row's tap is disabled
        // above, so onChange cannot fire twice for one switch.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = warningStrong,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = stringResource(R.string.hybrid_sandbox_change),
                color = warningStrong,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 17.sp,
            )
        }
    }
}

/**
 * Red-tinted banner for a hybrid error message. The icon is top-aligned so that, when the message
 * wraps, it stays beside the first line rather than centring on the block.
 */
@Composable
private fun HybridErrorRow(error: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.controlShape)
            .background(statusLateBg)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(Spacing.controlGap),
    ) {
        Icon(
            imageVector = Icons.Default.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = statusLate,
        )
        Text(
            text = error,
            modifier = Modifier.weight(1f),
            color = statusLate,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp,
        )
    }
}

/**
 * One of the two hybrid choices: a bordered card with the icon on a
 * round badge, then a title and a subtitle of up to two lines each.
 * [muted] dims the title; [isLoading] swaps the icon for a spinner and
 * disables the tap.
 */
@Composable
private fun ChoiceCard(
    icon: ImageVector,
    accentColor: Color,
    badgeBackground: Color,
    title: String,
    subtitle: String,
    isLoading: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    muted: Boolean = false,
    onClick: () -> Unit,
) {
    // The caller's modifier is applied first so its weight and fillMaxHeight size the card, then
    // heightIn sets a 104dp floor. Taps are dropped when either enabled is false or isLoading is
    // true, whatever the caller passed.
    Column(
        modifier = modifier
            .heightIn(min = 104.dp)
            .clip(Radius.cardShape)
            .background(surfaceInset)
            .border(1.dp, border, Radius.cardShape)
            .bounceClick(enabled = enabled && !isLoading, onClick = { onClick() })
            .padding(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        // The 38dp circular badge keeps its size whether it holds the icon or the spinner, so
        // switching to loading does not shift the text.
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(badgeBackground),
            contentAlignment = Alignment.Center,
        ) {
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = accentColor,
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = accentColor,
                )
            }
        }
        // Muted only changes the title's colour. The subtitle is secondary in both states, and
        // each text is capped at two ellipsized lines.
        Text(
            text = title,
            color = if (muted) textSecondary else textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 19.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Text(
            text = subtitle,
            color = textSecondary,
            fontSize = 12.5.sp,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * The locked courier card's subtitle for [reason] (the dialog's copy
 * comes from [lockCopyRes]).
 */
@StringRes
fun lockSubtitleRes(reason: String?): Int = when (reason) {
    // A null reason reaches the else branch too, so a null lock still yields the no-card subtitle.
    // HybridDeliveryCard only calls this while locked.
    LOCK_NO_PAYTO -> R.string.hybrid_choice_courier_locked_no_payto
    LOCK_PAYTO_PENDING -> R.string.hybrid_choice_courier_locked_payto_pending
    LOCK_CARD_EXPIRED -> R.string.hybrid_choice_courier_locked_expired
    LOCK_PAYTO_INACTIVE -> R.string.hybrid_choice_courier_locked_payto_inactive
    else -> R.string.hybrid_choice_courier_locked_no_card
}

/**
 * Title and body for the courier lock dialog, per [reason].
 */
private fun lockCopyRes(reason: String): Pair<Int, Int> = when (reason) {
    // Default covers NO_CARD and any unknown reason.
    LOCK_NO_PAYTO -> R.string.hybrid_lock_title_no_payto to R.string.hybrid_lock_body_no_payto
    // Each reason maps to a title and body pair. The first element is the title and the second is
    // the body, as destructured in CourierLockedDialog.
    LOCK_PAYTO_PENDING -> R.string.hybrid_lock_title_payto_pending to R.string.hybrid_lock_body_payto_pending
    LOCK_CARD_EXPIRED -> R.string.hybrid_lock_title_expired to R.string.hybrid_lock_body_expired
    LOCK_PAYTO_INACTIVE -> R.string.hybrid_lock_title_payto_inactive to R.string.hybrid_lock_body_payto_inactive
    else -> R.string.hybrid_lock_title_no_card to R.string.hybrid_lock_body_no_card
}

/**
 * Explains why the courier option is locked. The title and body change
 * with [reason]; the only action dismisses the dialog.
 */
@Composable
fun CourierLockedDialog(reason: String, onDismiss: () -> Unit) {
    // Reason is non-null here. Unknown strings fall through to the no-card copy.
    val (titleRes, bodyRes) = lockCopyRes(reason)
    // The confirm button and any outside tap or back press all call onDismiss. The caller owns
    // whether the dialog stays shown and must stop composing it on dismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.medium_action_got_it)) }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.ErrorOutline,
                contentDescription = null,
                tint = statusLate,
                modifier = Modifier.size(24.dp),
            )
        },
        title = {
            Text(
                text = stringResource(titleRes),
                color = textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Text(
                text = stringResource(bodyRes),
                color = textSecondary,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        },
        containerColor = surfaceRaised,
    )
}

/**
 * Lists the sandbox test cards in [card] with the current one selected.
 * Tapping an option calls [onPick] with its key; taps are ignored while
 * [busy], and a spinner replaces the close button.
 */
@Composable
fun TestCardPickerDialog(
    card: SandboxCardDto,
    busy: Boolean,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // While busy, the close button is swapped for a spinner, but onDismissRequest still calls
    // onDismiss on back press or an outside tap.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = primary,
                    strokeWidth = 2.dp,
                )
            } else {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.small_action_close)) }
            }
        },
        title = {
            Text(
                text = stringResource(R.string.hybrid_sandbox_picker_title),
                color = textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column {
                Text(
                    text = stringResource(R.string.hybrid_sandbox_picker_body),
                    color = textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
                Spacer(Modifier.height(Spacing.sm))
                // One row per option, in the list's order. An empty options list leaves only the
                // body text.
                card.options.forEach { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(Radius.controlShape)
                            .bounceClick(enabled = !busy, onClick = { onPick(option.key) })
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The selection is derived from card.card on each composition, not held
                        // locally. If no option key matches, no radio is selected; if several keys
                        // match, each of those is selected.
                        val selected = option.key == card.card
                        // The RadioButton takes taps separately from the row, so it carries its
                        // own busy guard. That way, a tap on the circle during a switch is ignored
                        // just as a tap on the row is.
                        RadioButton(
                            selected = selected,
                            onClick = { if (!busy) onPick(option.key) },
                            colors = RadioButtonDefaults.colors(selectedColor = primary),
                        )
                        Text(
                            text = option.label,
                            color = textPrimary,
                            fontSize = 14.sp,
                            lineHeight = 19.sp,
                        )
                    }
                }
            }
        },
        containerColor = surfaceRaised,
    )
}
