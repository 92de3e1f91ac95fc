package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieAnimatable
import com.airbnb.lottie.compose.rememberLottieComposition
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.textPrimary
import kotlinx.coroutines.delay

/**
 * Empty / first-use state with a looping Lottie animation.
 *
 * The animation is loaded from a JSON asset under `assets/lottie/`. It plays in a slow
 * endless idle loop driven by [rememberLottieAnimatable]: play the composition once,
 * wait [REPLAY_IDLE_MS], repeat. The loop is cancelled when the composable leaves the
 * composition.
 */
@Composable
fun LottieEmptyState(
    lottieAssetName: String,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    size: Dp = 180.dp,
) {
    // Stays null while the asset loads, and also if it fails to load. LottieAnimation then draws
    // nothing, but the text still shows.
    val composition by rememberLottieComposition(
        LottieCompositionSpec.Asset("lottie/$lottieAssetName")
    )

    val animatable = rememberLottieAnimatable()

    // Slow idle loop: run once, pause, run again.
    LaunchedEffect(composition) {
        // Nothing plays until loading finishes. Keying the effect on composition restarts it once
        // the value becomes non-null.
        val current = composition ?: return@LaunchedEffect
        // Only cancellation ends this loop, which happens when the composable leaves the
        // composition or the composition changes.
        while (true) {
            // Suspends until one full play ends. The pause is therefore timed from the last frame,
            // and that frame stays on screen.
            animatable.animate(current, iterations = 1)
            delay(REPLAY_IDLE_MS)
        }
    }

    Column(
        modifier = modifier.widthIn(max = 320.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Progress is passed as a lambda, so the animation reads it each frame itself.
        LottieAnimation(
            composition = composition,
            progress = { animatable.progress },
            modifier = Modifier.size(size),
        )
        Spacer(Modifier.height(Spacing.lg))
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            color = textPrimary,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(Spacing.sm))
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

// Pause between loops, in milliseconds.
private const val REPLAY_IDLE_MS = 6_000L
