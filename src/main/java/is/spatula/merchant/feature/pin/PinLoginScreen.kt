/*
 * Renders the PIN login form and passes keypad input to PinViewModel, whose uiState and pin flows
 * drive every visual state here. Digits go in through appendDigit, removeLastDigit and clearPin.
 * The view model answers with a new uiState, which this composable turns into a shake, a status
 * message, keypad enabling or a call to onLoginSuccess. The entered PIN shows either as PIN_LENGTH
 * dots or, after the eye toggle, as the digits themselves, and the shake offset applies to both.
 * formatLockoutTime turns a lockout countdown into the short text shown while locked out.
 */
package `is`.spatula.merchant.feature.pin

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.components.LanguageSelector
import `is`.spatula.merchant.ui.components.PinPad
import `is`.spatula.merchant.ui.components.VideoBackground
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.components.pressScale
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.darkBackground
import `is`.spatula.merchant.ui.theme.darkErrorRed
import `is`.spatula.merchant.ui.theme.darkSurface10
import `is`.spatula.merchant.ui.theme.darkSurface15
import `is`.spatula.merchant.ui.theme.darkSurface20
import `is`.spatula.merchant.ui.theme.darkSurface40
import `is`.spatula.merchant.ui.theme.darkSurface60
import kotlinx.coroutines.launch

/**
 * PIN entry screen with dark video background, animated status text,
 * and shake-on-error.
 */
@Composable
fun PinLoginScreen(
    onLoginSuccess: () -> Unit,
    onBack: (() -> Unit)? = null,
    viewModel: PinViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made while the
    // screen is in the background reach the UI only when it becomes visible again.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Slots are drawn from this value by index for PIN_LENGTH positions, so any entries beyond
    // PIN_LENGTH are never drawn.
    val pin by viewModel.pin.collectAsStateWithLifecycle()
    // This uses plain remember rather than rememberSaveable, so the digits return to hidden
    // whenever this composable is recreated, for example after a configuration change.
    var pinVisible by remember { mutableStateOf(false) }

    // Shake animation for PIN field on error:
    // 50ms, 100ms, 150ms, 200ms, 250ms, 300ms, 350ms at -12, 12, -8, 8, -4, 4, 0
    val shakeOffset = remember { Animatable(0f) }
    // The shake runs in this scope rather than in the LaunchedEffect's own coroutine. A new
    // uiState cancels the effect's coroutine, but a job launched here lives until the screen
    // leaves composition, so a shake already under way finishes even if the state moves on.
    val scope = rememberCoroutineScope()
    // Keyed on uiState, so the block runs once for each new value, and two consecutive states that
    // compare equal do not start a second run. Calling onLoginSuccess here rather than directly in
    // composition means navigation fires once per state change, not on every recomposition.
    LaunchedEffect(uiState) {
        // Loading, LockedOut and any other state do nothing in this effect; they show only through
        // the status text and the keypad's enabled flag further down.
        when (uiState) {
            is PinViewModel.UiState.Success -> onLoginSuccess()
            is PinViewModel.UiState.Error -> {
                scope.launch {
                    // animateTo starts from the offset's current value and ends at 0f, with the
                    // keyframes defining the path in between. Each Error therefore swings left and
                    // right and settles back at rest. If an earlier shake is still running, this
                    // call takes over and continues from wherever the offset is.
                    shakeOffset.animateTo(
                        targetValue = 0f,
                        animationSpec = keyframes {
                            // The last keyframe lands at 350 ms, so from 350 to 400 ms the offset
                            // holds at 0 until the animation completes.
                            durationMillis = 400
                            (-12f) at 50
                            // The amplitude drops 12, 8, 4 dp with alternating sign every 50 ms,
                            // which gives three shrinking back-and-forth swings.
                            12f at 100
                            (-8f) at 150
                            8f at 200
                            (-4f) at 250
                            4f at 300
                            0f at 350
                        },
                    )
                }
            }
            else -> {}
        }
    }

    // Children draw in order: background video first, then the centred form, then the top-end
    // controls. Later children sit above the video overlay.
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Full-bleed background video
        VideoBackground(
            videoUrl = VIDEO_URL_PIN,
            overlayColor = darkBackground,
            overlayAlpha = 0.6f,
        )

        // PIN form content — max 380dp centered
        Column(
            modifier = Modifier
                .widthIn(max = 380.dp)
                .fillMaxSize()
                .align(Alignment.Center)
                .padding(horizontal = Spacing.xxl, vertical = Spacing.xxl)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Lock icon in a subtle frosted container
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(Radius.cardShape)
                    .background(darkSurface10),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative and has a null contentDescription, so screen readers skip
                // it.
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = darkSurface60,
                )
            }

            Spacer(modifier = Modifier.height(Spacing.lg))

            // The title does not depend on uiState; it shows storeName in every state.
            Text(
                text = viewModel.storeName,
                style = MaterialTheme.typography.titleLarge.copy(
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = 0.6f),
                        offset = Offset(0f, 2f),
                        blurRadius = 8f,
                    ),
                ),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
            )

            Spacer(modifier = Modifier.height(Spacing.xs))

            Text(
                text = stringResource(R.string.pin_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = darkSurface60,
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(Spacing.xxl + Spacing.sm))

            // PIN dots with show/hide toggle + shake animation
            Row(
                modifier = Modifier.offset(x = shakeOffset.value.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // PIN display
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.lg),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both modes draw exactly PIN_LENGTH slots, so the row keeps the same width as
                    // digits are entered or removed.
                    if (pinVisible) {
                        // Visible mode — show actual digits in styled boxes
                        repeat(PIN_LENGTH) { index ->
                            val digit = pin.getOrNull(index)
                            // getOrNull gives null for slots past the last entered digit. Such a
                            // slot gets a transparent background, an empty Text and the 14dp
                            // placeholder circle, the same size as a hidden-mode dot. Example:
                            // with two digits entered, slots 0 and 1 show digits on darkSurface10,
                            // and slots 2 and 3 show circles.
                            Box(
                                modifier = Modifier
                                    .size(width = 36.dp, height = Sizes.touchTarget)
                                    .clip(Radius.chipShape)
                                    .background(
                                        if (digit != null) {
                                            darkSurface10
                                        } else {
                                            Color.Transparent
                                        },
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = digit?.toString() ?: "",
                                    fontFamily = FontFamily.Monospace,
                                    fontSize = FontSize.heading,
                                    fontWeight = FontWeight.SemiBold,
                                    color = if (digit != null) Color.White else darkSurface20,
                                )
                                // The empty Text still sits in the box, so the circle is stacked
                                // over it at the centre rather than replacing it.
                                if (digit == null) {
                                    Box(
                                        modifier = Modifier
                                            .size(14.dp)
                                            .clip(CircleShape)
                                            .background(darkSurface15),
                                    )
                                }
                            }
                        }
                    } else {
                        // Dot mode — 14dp dots
                        repeat(PIN_LENGTH) { index ->
                            val filled = index < pin.length
                            // Error takes priority over fill: while uiState is Error every dot
                            // turns darkErrorRed, filled or not. Otherwise filled dots are white
                            // and empty ones darkSurface15.
                            val hasError = uiState is PinViewModel.UiState.Error
                            Box(
                                modifier = Modifier
                                    .size(14.dp)
                                    .clip(CircleShape)
                                    .background(
                                        when {
                                            hasError -> darkErrorRed
                                            filled -> Color.White
                                            else -> darkSurface15
                                        },
                                    ),
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.width(Spacing.lg))

                // The same interaction source feeds both IconButton and pressScale, so the scale
                // effect follows the button's own presses.
                val visibilityToggleInteraction = remember { MutableInteractionSource() }
                IconButton(
                    onClick = { pinVisible = !pinVisible },
                    modifier = Modifier
                        .size(32.dp)
                        .pressScale(interactionSource = visibilityToggleInteraction, pressedScale = 0.82f),
                    interactionSource = visibilityToggleInteraction,
                ) {
                    // The icon shows the action a tap will perform: VisibilityOff while digits are
                    // shown and Visibility while they are hidden. The content description switches
                    // with it for screen readers.
                    Icon(
                        imageVector = if (pinVisible) {
                            Icons.Filled.VisibilityOff
                        } else {
                            Icons.Filled.Visibility
                        },
                        contentDescription = stringResource(
                            if (pinVisible) R.string.pin_hide else R.string.pin_show,
                        ),
                        modifier = Modifier.size(18.dp),
                        tint = darkSurface40,
                    )
                }
            }

            Spacer(modifier = Modifier.height(Spacing.md))

            // Status text with animated transitions
            AnimatedContent(
                targetState = uiState,
                transitionSpec = {
                    fadeIn(tween(200)) togetherWith fadeOut(tween(200))
                },
                label = "pin-status",
            ) { state ->
                when (state) {
                    is PinViewModel.UiState.Error -> {
                        // The wording is whatever message the Error state carries.
                        Text(
                            text = state.message,
                            color = darkErrorRed,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center,
                        )
                    }
                    is PinViewModel.UiState.Loading -> {
                        // The Loading and LockedOut messages are literal strings, while the
                        // subtitle, toggle and reset labels on this screen come from string
                        // resources.
                        Text(
                            text = "Authenticating...",
                            color = Color.White,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center,
                        )
                    }
                    is PinViewModel.UiState.LockedOut -> {
                        // remainingSeconds is formatted on each recomposition, so the message
                        // follows the value the LockedOut state carries.
                        val timeStr = formatLockoutTime(state.remainingSeconds)
                        // Example: remainingSeconds of 125 gives "Too many attempts. Try again in
                        // 2m 5s".
                        Text(
                            text = "Too many attempts. Try again in $timeStr",
                            color = darkErrorRed,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center,
                        )
                    }
                    else -> {
                        // Empty space when no status — prevents layout shift
                        Spacer(modifier = Modifier.height(20.dp))
                    }
                }
            }

            Spacer(modifier = Modifier.height(Spacing.xl))

            // PIN Pad
            PinPad(
                onDigitPress = { viewModel.appendDigit(it) },
                onBackspace = { viewModel.removeLastDigit() },
                enabled = uiState !is PinViewModel.UiState.Loading &&
                    uiState !is PinViewModel.UiState.LockedOut,
            )

            // Reset PIN — fixed height
            val showReset = pin.length > 0 && uiState !is PinViewModel.UiState.LockedOut
            // The box keeps a fixed touch-target height whether or not the reset chip is shown, so
            // the column does not shift when the first digit is typed or the PIN becomes empty.
            Box(
                modifier = Modifier
                    .padding(top = Spacing.xl)
                    .height(Sizes.touchTarget),
            contentAlignment = Alignment.Center,
        ) {
            // The chip shows only when at least one digit has been entered and uiState is not
            // LockedOut; tapping it calls clearPin.
            if (showReset) {
                val resetShape = Radius.pillShape
                // heightIn keeps the pill at least a touch target tall, even though its content is
                // only a 14dp icon and a label.
                Row(
                    modifier = Modifier
                        .bounceClick(onClick = viewModel::clearPin)
                        .clip(resetShape)
                        .background(darkSurface10)
                        .heightIn(min = Sizes.touchTarget)
                        .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon is decorative; the label next to it carries the meaning for screen
                    // readers.
                    Icon(
                        imageVector = Icons.Filled.Refresh,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = darkSurface60,
                    )
                    Text(
                        text = stringResource(R.string.pin_switch_user),
                        style = MaterialTheme.typography.labelMedium,
                        color = darkSurface60,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            }

            // Bottom breathing room
            Spacer(modifier = Modifier.height(Spacing.xxl * 2))
        }

        // Top-right controls: language selector + back button
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = Spacing.lg, end = Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            // LanguageSelector is always composed; the back button joins it only when a callback
            // is supplied.
            LanguageSelector()

            // onBack defaults to null, and in that case no back control is composed at all.
            if (onBack != null) {
                // The interaction source is remembered inside the if, so it exists only while the
                // back button is present.
                val backInteraction = remember { MutableInteractionSource() }
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.pressScale(interactionSource = backInteraction, pressedScale = 0.85f),
                    interactionSource = backInteraction,
                ) {
                }
            }
        }
    }
}

// Formats remaining lockout seconds as "Xm Ys", or "Ys" under a minute
internal fun formatLockoutTime(seconds: Int): String {
    // Integer division and remainder split the count. For example, 125 gives 2 minutes and 5
    // seconds, returned as "2m 5s". A count of 45 gives 0 minutes and returns "45s". Exactly 60
    // gives "1m 0s".
    val minutes = seconds / 60
    val remainder = seconds % 60
    return if (minutes > 0) "${minutes}m ${remainder}s" else "${remainder}s"
}

/**
 * This only decides how many slots each display mode draws; nothing on this screen passes it to
 * the view model.
 */
private const val PIN_LENGTH = 4

/**
 * Passed to VideoBackground as its videoUrl, which is drawn under a darkBackground overlay at 0.6
 * alpha.
 */
private const val VIDEO_URL_PIN = "https://media.merchant-app.example/assets/video/kitchen-loop.mp4"
