/*
 * Shows a centered dialog where the merchant sets the store to open, paused or closed.
 * StoreStatusSheet keeps the current step in local state, starting from `step`. The pause and
 * close cards in ChooseStep move that state forward, and the back button in the header moves it
 * back to CHOOSE. Opening calls `onOpen` directly, while the pause and close screens are
 * caller-supplied composable slots that the sheet frames with a header and a scroll area.
 * StatusChoiceCard and RadioMark draw each option, and SheetPrimaryButton is public so slot
 * content can use the same call-to-action style.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DoNotDisturbOn
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.Elevation
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.error
import `is`.spatula.merchant.ui.theme.errorLight
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.success
import `is`.spatula.merchant.ui.theme.successSubtle
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.warningStrong
import `is`.spatula.merchant.ui.theme.warningTint

// Three-step sheet: CHOOSE, then PAUSE (duration) or CLOSE (reopen time), shown in a
// centered dialog. Every string comes from resources.
private val SheetMaxWidth = 520.dp

/**
 * Step changes made inside the sheet are never reported back to the caller; only `onDismiss`,
 * `onOpen`, `onTestOrder` and whatever the slots do reach outside code.
 */
@Composable
fun StoreStatusSheet(
    open: Boolean,
    isAcceptingOrders: Boolean,
    isPaused: Boolean,
    outsideHours: Boolean,
    isUpdating: Boolean,
    step: StoreStatusStep = StoreStatusStep.CHOOSE,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    onTestOrder: (() -> Unit)? = null,
    pauseStep: @Composable () -> Unit,
    closeStep: @Composable () -> Unit,
) {
    // Returning before `remember` drops the step state from composition while the sheet is closed,
    // so each reopen starts again from `step`.
    if (!open) return
    // Keyed on `step`, so a new value from the caller replaces any step chosen locally; otherwise
    // the local choice survives recomposition.
    var stepState by remember(step) { mutableStateOf(step) }
    LaunchedEffect(open) { if (open) stepState = step }

    // Dismiss requests go straight to `onDismiss` whatever the step, so leaving from PAUSE or
    // CLOSE skips the CHOOSE screen; turning off the platform default width lets the Surface's own
    // width rules apply.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Cap the sheet to 92% of the screen height.
        val maxHeight: Dp = (LocalConfiguration.current.screenHeightDp * 0.92f).dp
        // Modifier order matters: the outer padding keeps a margin from the screen edges,
        // `widthIn` caps the width at 520dp and `fillMaxWidth` then fills up to that cap. For
        // example, an 800dp-tall screen gives a maximum height of 736dp.
        Surface(
            modifier = Modifier
                .padding(Spacing.lg)
                .widthIn(max = SheetMaxWidth)
                .fillMaxWidth()
                .heightIn(max = maxHeight),
            shape = Radius.sheetShape,
            color = surfaceRaised,
            tonalElevation = Elevation.flat,
            shadowElevation = Elevation.sheet,
        ) {
            Column(
                modifier = Modifier,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Each branch pairs a header with a body; CHOOSE shows a close button that
                // dismisses the dialog, while PAUSE and CLOSE show a back arrow that only resets
                // the local step.
                when (stepState) {
                    StoreStatusStep.CHOOSE -> {
                        SheetHeader(
                            title = stringResource(R.string.store_status_sheet_title),
                            showBack = false,
                            onClick = onDismiss,
                        )
                        // `onPause` and `onClose` only switch the local step, whereas `onOpen` is
                        // passed through so opening takes effect without a second screen.
                        ChooseStep(
                            isAcceptingOrders = isAcceptingOrders,
                            isPaused = isPaused,
                            outsideHours = outsideHours,
                            isUpdating = isUpdating,
                            onOpen = onOpen,
                            onPause = { stepState = StoreStatusStep.PAUSE },
                            onClose = { stepState = StoreStatusStep.CLOSE },
                            onTestOrder = onTestOrder,
                        )
                    }
                    StoreStatusStep.PAUSE -> {
                        SheetHeader(
                            title = stringResource(R.string.store_status_pause_selector_title),
                            showBack = true,
                            onClick = { stepState = StoreStatusStep.CHOOSE },
                        )
                        // `weight(1f, fill = false)` lets this body shrink to fit under the height
                        // cap, so the header stays visible and the body scrolls; with `fill =
                        // false` a short body is not stretched to fill the space.
                        Column(
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = Spacing.xl)
                                .padding(top = Spacing.lg),
                            horizontalAlignment = Alignment.Start,
                        ) { pauseStep() }
                    }
                    StoreStatusStep.CLOSE -> {
                        SheetHeader(
                            title = stringResource(R.string.store_status_close_title),
                            showBack = true,
                            onClick = { stepState = StoreStatusStep.CHOOSE },
                        )
                        // Same frame as the pause branch, hosting the caller's close content
                        // instead.
                        Column(
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = Spacing.xl)
                                .padding(top = Spacing.lg),
                            horizontalAlignment = Alignment.Start,
                        ) { closeStep() }
                    }
                }
            }
        }
    }
}

// Centered title beside a back (chevron) or close (X) button.
@Composable
internal fun SheetHeader(title: String, showBack: Boolean, onClick: () -> Unit) {
    // The divider sits below the row, so it spans the full sheet width without the row's
    // horizontal padding.
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.md, vertical = Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Ghost icon button: scales to 0.9 while pressed.
            Box(
                modifier = Modifier
                    .size(Sizes.touchTarget)
                    .clip(CircleShape)
                    .bounceClick(pressedScale = 0.9f, onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                // The icon and its spoken description both follow `showBack`; the descriptions
                // reuse strings defined for other screens.
                Icon(
                    imageVector = if (showBack) Icons.AutoMirrored.Filled.ArrowBack else Icons.Filled.Close,
                    contentDescription = stringResource(if (showBack) R.string.order_detail_back else R.string.pause_cancel),
                    modifier = Modifier.size(22.dp),
                    tint = textPrimary,
                )
            }
            // End padding equal to the button's touch target balances the button on the left, so
            // the title is centered on the whole row rather than on the space left over.
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = Sizes.touchTarget),
                color = textPrimary,
                fontSize = FontSize.emphasis,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
                textAlign = TextAlign.Center,
            )
        }
        HorizontalDivider(thickness = 1.dp, color = border)
    }
}

/**
 * Maps the three store flags to three cards, deriving which card is selected and which can be
 * tapped.
 */
@Composable
internal fun ChooseStep(
    isAcceptingOrders: Boolean,
    isPaused: Boolean,
    outsideHours: Boolean,
    isUpdating: Boolean,
    onOpen: () -> Unit,
    onPause: () -> Unit,
    onClose: () -> Unit,
    onTestOrder: (() -> Unit)?,
) {
    // Closed means neither accepting nor paused. For example, `isAcceptingOrders = false` with
    // `isPaused = true` is paused, not closed.
    val isClosed = !isAcceptingOrders && !isPaused
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // The card is disabled only while an update runs; tapping it when the store already
        // accepts orders does nothing, so `onOpen` is not fired twice. The description changes
        // when the store is outside its hours.
        StatusChoiceCard(
            icon = Icons.Filled.Storefront,
            color = success,
            subtle = successSubtle,
            title = stringResource(R.string.store_state_open),
            description = stringResource(
                if (outsideHours) R.string.store_status_open_outside_hours_desc
                else R.string.store_status_open_desc,
            ),
            selected = isAcceptingOrders,
            enabled = !isUpdating,
            onClick = { if (!isAcceptingOrders) onOpen() },
        )
        // Enabled only when no update is running, the store is within hours and it is not closed,
        // so a closed store cannot go straight to paused. An already paused store keeps this card
        // enabled, and tapping it opens the pause step again.
        StatusChoiceCard(
            icon = Icons.Filled.Pause,
            color = warningStrong,
            subtle = warningTint,
            title = stringResource(R.string.store_status_pause_title),
            description = stringResource(R.string.store_status_pause_desc),
            selected = isPaused,
            enabled = !isUpdating && !outsideHours && !isClosed,
            onClick = onPause,
        )
        // Disabled once the store is closed, since the card would lead nowhere new; it stays
        // enabled from both the open and the paused state.
        StatusChoiceCard(
            icon = Icons.Filled.DoNotDisturbOn,
            color = error,
            subtle = errorLight,
            title = stringResource(R.string.store_status_close_title),
            description = stringResource(R.string.store_status_close_desc),
            selected = isClosed,
            enabled = !isUpdating && !isClosed,
            onClick = onClose,
        )
        // Optional test-order trigger: a quiet utility row (no shared-card chrome)
        // beneath the three status choices.
        if (onTestOrder != null) {
            // Adds to the column's `spacedBy` gap, setting the utility row slightly further from
            // the cards.
            Spacer(Modifier.height(Spacing.xs))
            // `heightIn` keeps the row at least one touch target tall even though its icon and
            // label are small.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = Sizes.touchTarget)
                    .clip(Radius.controlShape)
                    .bounceClick(onClick = onTestOrder)
                    .padding(horizontal = Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // No content description, because the text beside it already names the action.
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = textSecondary,
                )
                Text(
                    text = stringResource(R.string.store_status_test_order),
                    color = textSecondary,
                    fontSize = FontSize.label,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

// Shared choice card: subtle-tint icon tile, title + description, right-side radio.
// Selected = 2dp primary border; disabled = 0.45 opacity + no press feedback.
@Composable
private fun StatusChoiceCard(
    icon: ImageVector,
    color: Color,
    subtle: Color,
    title: String,
    description: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The alpha is applied to each color rather than to the whole row, so the card's background
    // and border stay fully opaque and only the icon, texts and radio fade to 0.45 when disabled.
    val alpha = if (enabled) 1f else 0.45f
    // The border grows from 1dp to 2dp and switches to `primary` when selected, drawn on the same
    // card shape used for clipping.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.cardShape)
            .background(surfaceRaised)
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) primary else border,
                shape = Radius.cardShape,
            )
            .bounceClick(enabled = enabled, pressedScale = 0.98f, onClick = onClick)
            .padding(horizontal = Spacing.lg, vertical = Spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.lg),
    ) {
        // The 40dp circular tile uses the faded `subtle` tint behind an icon drawn in the faded
        // main `color`.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(subtle.copy(alpha = alpha)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = color.copy(alpha = alpha),
            )
        }
        // `weight(1f)` gives the texts the width left between the tile and the radio, so long
        // descriptions wrap instead of pushing the radio out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = textPrimary.copy(alpha = alpha),
                fontSize = FontSize.emphasis,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
            )
            Text(
                text = description,
                color = textSecondary.copy(alpha = alpha),
                fontSize = FontSize.body,
                lineHeight = 18.sp,
            )
        }
        // Receives the same alpha, so a disabled card's radio fades along with its text.
        RadioMark(selected = selected, alpha = alpha)
    }
}

/**
 * Draws a 24dp ring with a 2dp border, plus a 12dp filled dot when selected; the ring is `primary`
 * when selected and `textSecondary` when not.
 */
@Composable
private fun RadioMark(selected: Boolean, alpha: Float) {
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(CircleShape)
            .border(
                width = 2.dp,
                color = (if (selected) primary else textSecondary).copy(alpha = alpha),
                shape = CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The unselected state is the empty ring alone.
        if (selected) {
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(primary.copy(alpha = alpha)),
            )
        }
    }
}

// Primary CTA for the sheet steps (theme buttonShape, filled primary).
@Composable
fun SheetPrimaryButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, followed by full width and the fixed large button
    // height. When disabled, the fill changes from `primary` to `surfaceInset` and `enabled` is
    // passed to the click handler.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(Sizes.buttonHeightLarge)
            .clip(Radius.buttonShape)
            .background(if (enabled) primary else surfaceInset)
            .bounceClick(enabled = enabled, pressedScale = 0.98f, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Text uses `surfaceRaised` on the primary fill and `textSecondary` on the disabled fill,
        // so it contrasts with whichever background is shown.
        Text(
            text = text,
            color = if (enabled) surfaceRaised else textSecondary,
            fontSize = FontSize.emphasis,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
