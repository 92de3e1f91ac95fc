package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Stops the sound preview when the effect is disposed. */
internal fun DisposableEffectScope.StopPreviewOnDispose(onStopPreview: () -> Unit): DisposableEffectResult =
    onDispose { onStopPreview() }
