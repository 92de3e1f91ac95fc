/*
 * Renders the device-pairing screen inside a BoxWithConstraintsScope, picking a side-by-side or
 * stacked arrangement from the available maxWidth. The caller owns all state: the entered code,
 * error, loading flag and shake animation arrive as values, and key presses go back through
 * onDigit and onBackspace. Demo card visibility lives in a MutableState the caller holds, and the
 * demo action goes straight to viewModel.demoPair. Both branches draw the same pieces, so a change
 * to one usually needs the same change in the other.
 */
package `is`.spatula.merchant.feature.pairing

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import `is`.spatula.merchant.ui.components.LanguageSelector
import `is`.spatula.merchant.ui.components.PinPad
import `is`.spatula.merchant.ui.components.VideoBackground
import `is`.spatula.merchant.ui.theme.DarkBackground
import `is`.spatula.merchant.ui.theme.Spacing

/**
 * Narrow-width (single-column) and wide-width (two-column) pairing layouts. Both render the
 * shared `kitchen-loop` backdrop + language selector; they differ in whether the heading
 * + keypad sit side-by-side (wide) or stacked (narrow).
 */
@Composable
internal fun BoxWithConstraintsScope.DevicePairingContent(
    code: String,
    error: String?,
    isLoading: Boolean,
    shake: Animatable<Float, AnimationVector1D>,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    viewModel: PairingViewModel,
    showDemoCardState: MutableState<Boolean>,
    demoUi: PairingViewModel.DemoUiState,
) {
    // Delegating to the caller's MutableState lets the toggle lambdas below write through to the
    // hoisted state; each tap flips the flag between true and false.
    var showDemoCard by showDemoCardState

    // Drawn first so that, in the enclosing box, everything emitted after it, including the
    // language selector, stacks on top.
    VideoBackground(
        "https://media.example/assets/video/merchant-app/kitchen-loop.mp4",
        DarkBackground,
        0.6f,
    )
    // One scroll state is created before the branch and shared by both layouts, so neither branch
    // needs its own remembered scroll state.
    val verticalScroll = rememberScrollState()

    // The width check uses the constraint scope's maxWidth, and at exactly PairingSplitMin the
    // two-column layout is chosen. Crossing the threshold swaps the whole tree, but code and error
    // still come from the caller, so nothing typed is lost.
    if (maxWidth >= PairingSplitMin) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = AuthSplitMax)
                .align(Alignment.Center)
                .padding(Spacing.xxl)
                .verticalScroll(verticalScroll),
            horizontalArrangement = Arrangement.spacedBy(Spacing.xxl),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column all the width left after the fixed-width keypad column
            // and the xxl gap.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PairingHeading()
                Spacer(Modifier.height(Spacing.xl))
                // Reading shake.value here means the row recomposes on each animation frame while
                // shake runs.
                PairingCodeRow(code = code, shake = shake.value)
                PairingStatusLine(error = error, isLoading = isLoading)
                Spacer(Modifier.height(Spacing.md))
                PairingHint()
            }
            Column(
                modifier = Modifier.width(KeypadColumnWidth),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Entry is turned off while a pairing request is loading, by passing !isLoading.
                PinPad(
                    onDigit,
                    onBackspace,
                    !isLoading,
                    true,
                )
                PairingDemoSection(
                    showDemoCard = showDemoCard,
                    onToggleDemoCard = { showDemoCard = !showDemoCard },
                    isLoading = isLoading,
                    demoUi = demoUi,
                    onDemo = viewModel::demoPair,
                )
            }
        }
    } else {
        // Arrangement.Center only centres content shorter than the viewport; taller content
        // scrolls instead.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = AuthColumnMax)
                .align(Alignment.Center)
                .padding(horizontal = Spacing.xxl, vertical = Spacing.xxl)
                .verticalScroll(verticalScroll),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PairingHeading()
            Spacer(Modifier.height(Spacing.xl))
            PairingCodeRow(code = code, shake = shake.value)
            PairingStatusLine(error = error, isLoading = isLoading)

            // In the stacked layout the hint moves below the keypad, while the wide layout puts it
            // under the status line.
            Spacer(Modifier.height(Spacing.lg))
            PinPad(
                onDigit,
                onBackspace,
                !isLoading,
                true,
            )
            Spacer(Modifier.height(Spacing.xl))
            PairingHint()
            PairingDemoSection(
                showDemoCard = showDemoCard,
                onToggleDemoCard = { showDemoCard = !showDemoCard },
                isLoading = isLoading,
                demoUi = demoUi,
                onDemo = viewModel::demoPair,
            )
        }
    }

    // Aligned to the box's top-end corner outside both branches, with status bar padding so it
    // clears the system bar in either layout.
    LanguageSelector(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .statusBarsPadding()
            .padding(top = Spacing.lg, end = Spacing.lg),
    )
}
