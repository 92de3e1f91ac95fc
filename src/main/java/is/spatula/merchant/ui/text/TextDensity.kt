package `is`.spatula.merchant.ui.text

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em

// ─────────────────────────────────────────────────────────
// Text Density, App-Wide
// ─────────────────────────────────────────────────────────
//
// A 1.3em line height, centered and trimmed on both sides, with font
// padding disabled, tightens vertical rhythm across all text provided
// through `LocalTextStyle`.

private val DenseLineHeight: TextUnit = 1.3.em

/**
 * Trim.Both drops the extra line-height space above the first line and below the last, so a single
 * line sits tight in its box.
 */
val DenseLineHeightStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.Both,
)

/**
 * Turns off Android's extra font padding, so only the line height sets vertical spacing.
 */
private val DensePlatformTextStyle = PlatformTextStyle(includeFontPadding = false)

/**
 * Wraps [content] in a [LocalTextStyle] override that applies a dense
 * 1.3em line height, [DenseLineHeightStyle] and no font padding. We use
 * `em` units so the value scales with the active font size.
 */
@Composable
fun ProvideDenseText(content: @Composable () -> Unit) {
    val baseStyle = LocalTextStyle.current
    // The copy is rebuilt only when the inherited style changes. For example, a 16sp base gives
    // 1.3 × 16 = 20.8sp line height.
    val dense = remember(baseStyle) {
        baseStyle.copy(
            lineHeight = DenseLineHeight,
            platformStyle = DensePlatformTextStyle,
            lineHeightStyle = DenseLineHeightStyle,
        )
    }
    // Only descendants that read LocalTextStyle pick this up.
    CompositionLocalProvider(LocalTextStyle provides dense) {
        content()
    }
}
