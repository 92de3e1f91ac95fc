/*
 * Runs the device pairing flow: it collects the view model's pairing state, demo state and entered
 * code, and shows a keypad, six code slots, a status line, a hint and a demo card that can be
 * expanded. The entered code lives only in the view model; digits and backspaces go through
 * `updateCode`, and the slots redraw from the collected `code`. When `uiState` changes, the screen
 * calls `onPairingComplete` on success and shakes the code row on error. The only local state is
 * the demo card's open flag and the shake offset. Available width picks either a side-by-side
 * layout or a single stacked column, and both use the same child composables.
 */
package `is`.spatula.merchant.feature.pairing

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.components.PinPad
import `is`.spatula.merchant.ui.theme.DarkErrorRed
import `is`.spatula.merchant.ui.theme.DarkSurface10
import `is`.spatula.merchant.ui.theme.DarkSurface20
import `is`.spatula.merchant.ui.theme.DarkSurface30
import `is`.spatula.merchant.ui.theme.DarkSurface40
import `is`.spatula.merchant.ui.theme.DarkSurface50
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import kotlinx.coroutines.launch

/**
 * Sets both the input limit in `onDigit` and the number of slots drawn by `PairingCodeRow`, so
 * changing it changes both.
 */
private const val CODE_LENGTH = 6

// Responsive max-widths. The stacked auth column grows up to `AuthColumnMax`;
// `AuthSplitMax` caps the variant where the keypad stays in its own column.
private val AuthColumnMax: Dp = 380.dp
/**
 * Caps the whole wide-layout `Row`, padding included, so on a very wide window the split sits
 * centred and does not stretch.
 */
private val AuthSplitMax: Dp = 880.dp
/**
 * The fixed keypad width, also counted in `PairingSplitMin`, so changing it also moves the width
 * at which the wide layout is chosen.
 */
private val KeypadColumnWidth: Dp = 320.dp

// ---------------------------------------------------------------------------
// Entry point
// ---------------------------------------------------------------------------

@Composable
fun DevicePairingScreen(
    onPairingComplete: () -> Unit,
    model: PairingViewModel = hiltViewModel(),
) {
    // `collectAsStateWithLifecycle` collects only while the lifecycle is at least STARTED, and
    // each new value recomposes the screen.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val demoUiState by model.demoUiState.collectAsStateWithLifecycle()
    val code by model.code.collectAsStateWithLifecycle()

    // Merges both flows, so a running code pairing or demo pairing disables the keypad, the demo
    // toggle and the connect button, and shows the spinner in the status line.
    val loading = uiState is PairingViewModel.UiState.Loading ||
            demoUiState is PairingViewModel.DemoUiState.Loading

    // Whether the demo-mode card is expanded.
    var demoExpanded by remember { mutableStateOf(false) }

    // Horizontal shake offset, animated on each pairing error.
    val shakeOffset = remember { Animatable(0f) }

    // The shake is launched in this composition scope rather than the effect's own coroutine, so a
    // later `uiState` change that restarts the effect does not cancel a shake already running.
    val scope = rememberCoroutineScope()

    // Keyed on `uiState`, so the block reruns only when the collected value changes by equality.
    // `onPairingComplete` therefore fires once per move into Success, not on every recomposition.
    LaunchedEffect(uiState) {
        when (uiState) {
            is PairingViewModel.UiState.Success -> onPairingComplete()
            is PairingViewModel.UiState.Error -> {
                scope.launch {
                    // Snapping to 0 stops any shake still running, so a quick second error starts
                    // again from rest.
                    shakeOffset.snapTo(0f)
                    // Start and target are both 0, so only the keyframes move the row. It swings
                    // −12, +12, −8, +8, −4 and then back to 0, which gives a shrinking wobble.
                    shakeOffset.animateTo(
                        targetValue = 0f,
                        animationSpec = keyframes {
                            // Must be at least the last keyframe's timestamp (400 ms), or that
                            // keyframe falls outside the animation.
                            durationMillis = 400
                            -12f at 60
                            12f at 120
                            -8f at 180
                            8f at 240
                            -4f at 300
                            0f at 400
                        }
                    )
                }
            }
            else -> Unit
        }
    }

    // Reads the `code` captured at the last recomposition. For example, "12345" plus "6" sends
    // "123456", and any further digit is ignored because the length has reached `CODE_LENGTH`.
    val onDigit: (String) -> Unit = { digit ->
        if (code.length < CODE_LENGTH) {
            model.updateCode(code + digit)
        }
    }
    // Backspace on an empty code does nothing; otherwise "123" becomes "12".
    val onBackspace: () -> Unit = {
        if (code.isNotEmpty()) {
            model.updateCode(code.dropLast(1))
        }
    }

    // Null unless the state is Error; the status line decides whether to show it.
    val errorMessage = (uiState as? PairingViewModel.UiState.Error)?.message

    // Auth column caps at 380 dp; the split layout caps the whole split at
    // 880 dp. `BoxWithConstraints` gives us the actual viewport width so we can
    // render the side-by-side split when there's room (≥ PairingSplitMin) and
    // fall back to a single stacked column otherwise.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // `PairingSplitMin` is the keypad width (320 dp), plus the minimum code row (240 dp), plus
        // three `Spacing.xxl` gaps: the Row's left and right padding and the space between the two
        // columns.
        val useSplit = maxWidth >= PairingSplitMin
        // The modifier chain fills the width, relaxes the minimum with `wrapContentWidth` so the
        // Row is centred, caps it at `AuthSplitMax`, then fills up to that cap. On a window wider
        // than 880 dp, the Row is therefore 880 dp wide and centred.
        if (useSplit) {
            // Wide layout — keypad on left, code/heading/demo on right.
            // Both halves pin their own width so neither grabs the extra space.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentWidth()
                    .widthIn(max = AuthSplitMax)
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.xxl, vertical = Spacing.xxl),
                horizontalArrangement = Arrangement.spacedBy(Spacing.xxl, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed width keeps the keypad's size independent of the space the right column
                // leaves.
                Box(
                    modifier = Modifier.width(KeypadColumnWidth),
                    contentAlignment = Alignment.Center,
                ) {
                    PinPad(onDigitPress = onDigit, onBackspace = onBackspace, enabled = !loading)
                }
                // Capped at `AuthColumnMax`; with the centred `spacedBy`, any width left over is
                // split evenly on both sides of the two columns.
                Box(
                    modifier = Modifier.widthIn(max = AuthColumnMax),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        PairingHeading()
                        Spacer(Modifier.height(Spacing.xl))
                        // Reading `shakeOffset.value` during composition recomposes this scope on
                        // every animation frame while the shake runs.
                        PairingCodeRow(code = code, shakeOffset = shakeOffset.value)
                        PairingStatusLine(errorMessage = errorMessage, loading = loading)
                        Spacer(Modifier.height(Spacing.lg))
                        PairingHint()
                        // Uses the same toggle and loading flag as the stacked layout, so the demo
                        // card stays open or closed when the window crosses the split threshold.
                        PairingDemoSection(
                            expanded = demoExpanded,
                            onExpand = { demoExpanded = !demoExpanded },
                            isLoading = loading,
                            demoUiState = demoUiState,
                            onConnect = { model.pairWithDemo() },
                        )
                    }
                }
            }
        } else {
            // Stacked layout — caps at AuthColumnMax and centers.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = Spacing.xl, vertical = Spacing.xxl)
                    .wrapContentWidth()
                    .widthIn(max = AuthColumnMax)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(Spacing.xl),
            ) {
                // The Column's chain (pad, centre, cap at `AuthColumnMax`, fill) gives a centred
                // column up to 380 dp wide. This spacer adds to the `spacedBy` gap above the
                // heading.
                Spacer(Modifier.height(Spacing.md))
                PairingHeading()
                // In the stacked order the keypad sits above the code slots, while in the split
                // layout the slots are in the right column next to it.
                PinPad(onDigitPress = onDigit, onBackspace = onBackspace, enabled = !loading)
                PairingCodeRow(code = code, shakeOffset = shakeOffset.value)
                PairingStatusLine(errorMessage = errorMessage, loading = loading)
                PairingHint()
                PairingDemoSection(
                    expanded = demoExpanded,
                    onExpand = { demoExpanded = !demoExpanded },
                    isLoading = loading,
                    demoUiState = demoUiState,
                    onConnect = { model.pairWithDemo() },
                )
                // Takes the height left over in the full-size Column, which keeps the content
                // packed at the top instead of spread down the screen.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Heading (title + subtitle)
// ---------------------------------------------------------------------------

@Composable
private fun PairingHeading() {
    // A dark drop shadow helps the white title stand out against the dark background.
    Text(
        text = stringResource(R.string.pairing_title),
        style = MaterialTheme.typography.titleLarge.copy(
            shadow = Shadow(
                color = Color.Black.copy(alpha = 0.6f),
                offset = Offset(0f, 2f),
                blurRadius = 8f,
            ),
        ),
        fontSize = FontSize.headline,
        fontWeight = FontWeight.SemiBold,
        color = Color.White,
        textAlign = TextAlign.Center,
    )
    // Both texts are emitted straight into the caller's Column, so the caller's alignment and
    // spacing also apply to them.
    Spacer(Modifier.height(Spacing.xs))
    Text(
        text = stringResource(R.string.pairing_instruction),
        style = MaterialTheme.typography.bodyMedium,
        color = DarkSurface50,
        textAlign = TextAlign.Center,
    )
}

// Keycap row width — the row caps at 304 dp; slots get equal weight,
// inter-slot spacing is fixed.
private val CodeRowMin: Dp = 240.dp
/**
 * The upper bound for the slot row's width; the slots share it equally once the fixed gaps are
 * taken out.
 */
private val CodeRowMax: Dp = 304.dp
/**
 * The minimum slot height, so empty slots are as tall as filled ones.
 */
private val CodeBoxMinHeight: Dp = 48.dp
/**
 * Uses only values declared above it in this file plus `Spacing`, so it is already set when
 * `DevicePairingScreen` reads it.
 */
private val PairingSplitMin: Dp = KeypadColumnWidth + Spacing.xxl + CodeRowMin + Spacing.xxl + Spacing.xxl

// ---------------------------------------------------------------------------
// Keycap row — boxes of at least 48 dp height with even spacing across a fixed-cap row.
// ---------------------------------------------------------------------------

@Composable
private fun PairingCodeRow(code: String, shakeOffset: Float) {
    // The Row takes the available width up to 304 dp. `offset` moves where it is placed without
    // changing its measured size, so the shake does not push its neighbours; a shake value of 12
    // becomes 12 dp.
    Row(
        modifier = Modifier
            .widthIn(max = CodeRowMax)
            .fillMaxWidth()
            .offset(x = shakeOffset.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Each slot gets equal weight, so its width is (row width − 5 × `Spacing.sm`) / 6, because
        // six slots have five gaps between them.
        repeat(CODE_LENGTH) { idx ->
            val ch = code.getOrNull(idx)
            // Being filled changes both the border and the text colour, so it is worked out once
            // for both.
            val filled = ch != null
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = CodeBoxMinHeight)
                    .clip(Radius.chipShape)
                    .background(Color.Black.copy(alpha = 0.4f))
                    .border(
                        width = 1.dp,
                        color = if (filled) DarkSurface30
                                else DarkSurface10,
                        shape = Radius.chipShape,
                    )
                    .padding(vertical = Spacing.sm),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = ch?.toString() ?: "",
                    fontSize = FontSize.heading,
                    fontWeight = FontWeight.SemiBold,
                    color = if (filled) Color.White else DarkSurface20,
                    fontFamily = FontFamily.Monospace,
                    overflow = TextOverflow.Clip,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Reserves at least `Sizes.touchTarget` of height, so switching between spinner, error and nothing
 * does not move the content below.
 */
@Composable
private fun PairingStatusLine(errorMessage: String?, loading: Boolean) {
    Spacer(Modifier.height(Spacing.md))
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Sizes.touchTarget),
        contentAlignment = Alignment.Center,
    ) {
        // Loading is checked first, so an old error message is hidden while a retry or demo
        // pairing runs.
        when {
            loading -> CircularProgressIndicator(
                modifier = Modifier.size(Spacing.xxl),
                color = Color.White,
                strokeWidth = 2.5.dp,
            )
            // The message from the view model is shown as given and centred, in the error colour.
            errorMessage != null -> Text(
                text = errorMessage,
                style = MaterialTheme.typography.bodySmall,
                color = DarkErrorRed,
                textAlign = TextAlign.Center,
            )
            else -> Unit
        }
    }
}

// ---------------------------------------------------------------------------
// Hint text
// ---------------------------------------------------------------------------

@Composable
private fun PairingHint() {
    // A plain centred line with no state, used the same way in both layouts.
    Text(
        text = stringResource(R.string.pairing_hint),
        style = MaterialTheme.typography.bodySmall,
        color = DarkSurface40,
        textAlign = TextAlign.Center,
    )
}

// ---------------------------------------------------------------------------
// Demo-mode tucked link + slide-in content card.
// ---------------------------------------------------------------------------

@Composable
private fun PairingDemoSection(
    expanded: Boolean,
    onExpand: () -> Unit,
    isLoading: Boolean,
    demoUiState: PairingViewModel.DemoUiState,
    onConnect: () -> Unit,
) {
    // The toggle is disabled while either pairing is loading, so the card cannot be opened or
    // closed during a request.
    Spacer(Modifier.height(Spacing.sm))
    TextButton(onClick = onExpand, enabled = !isLoading) {
        // The icon and label brighten while the card is open, which shows the toggle state.
        Icon(
            imageVector = Icons.Outlined.PlayCircle,
            contentDescription = null,
            modifier = Modifier.size(Spacing.lg),
            tint = if (expanded) DarkSurface50 else DarkSurface30,
        )
        Spacer(Modifier.width(Spacing.sm))
        Text(
            text = stringResource(R.string.pairing_demo_button),
            color = if (expanded) DarkSurface50 else DarkSurface30,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // The card grows downward from the top edge and fades in and out, so the content below it is
    // pushed down gradually rather than jumping.
    AnimatedVisibility(
        visible = expanded,
        enter = expandVertically(expandFrom = Alignment.Top) + fadeIn(),
        exit = shrinkVertically(shrinkTowards = Alignment.Top) + fadeOut(),
    ) {
        // Translucent black card against the dark pairing panel.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(Radius.cardShape)
                .background(Color.Black.copy(alpha = 0.5f))
                .border(1.dp, DarkSurface20, Radius.cardShape)
                .padding(Spacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A larger version of the toggle's icon heads the open card.
            Icon(
                imageVector = Icons.Outlined.PlayCircle,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = DarkSurface50,
            )
            Spacer(Modifier.height(Spacing.md))
            Text(
                text = stringResource(R.string.pairing_demo_title),
                fontSize = FontSize.emphasis,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(Spacing.xs))
            Text(
                text = stringResource(R.string.pairing_demo_body),
                style = MaterialTheme.typography.bodySmall,
                color = DarkSurface50,
                textAlign = TextAlign.Center,
            )
            // The chip below shows the label and the value from string resources; it reads no
            // state.
            Spacer(Modifier.height(Spacing.lg))

            // Demo pin chip.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(Radius.chipShape)
                    .background(Color.White.copy(alpha = 0.07f))
                    .padding(horizontal = Spacing.lg, vertical = Spacing.md),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 pushes the PIN value to the trailing edge of the chip.
                Text(
                    text = stringResource(R.string.pairing_demo_pin_label),
                    modifier = Modifier.weight(1f),
                    color = DarkSurface50,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Wide letter spacing in a monospace font keeps the digits easy to read;
                // `maxLines` keeps the value on one line.
                Text(
                    text = stringResource(R.string.pairing_demo_pin_value),
                    fontSize = FontSize.heading,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    color = Color.White,
                    letterSpacing = 6.sp,
                    maxLines = 1,
                )
            }

            // Only a demo Error yields a message, so code pairing errors never appear inside this
            // card.
            val demoErr = (demoUiState as? PairingViewModel.DemoUiState.Error)?.message
            if (demoErr != null) {
                Spacer(Modifier.height(Spacing.md))
                Text(
                    text = demoErr,
                    style = MaterialTheme.typography.bodySmall,
                    color = DarkErrorRed,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(Spacing.lg))
            // Disabled by either kind of loading, using the dimmer disabled colours below.
            Button(
                onClick = onConnect,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = Sizes.buttonHeightLarge),
                enabled = !isLoading,
                shape = Radius.buttonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White.copy(alpha = 0.15f),
                    contentColor = Color.White,
                    disabledContainerColor = Color.White.copy(alpha = 0.06f),
                    disabledContentColor = DarkSurface30,
                ),
            ) {
                // The spinner replaces the label only during demo loading; while code pairing
                // loads, the button is disabled but still shows its label.
                if (demoUiState is PairingViewModel.DemoUiState.Loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(Spacing.lg),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        text = stringResource(R.string.pairing_demo_connect_button),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
