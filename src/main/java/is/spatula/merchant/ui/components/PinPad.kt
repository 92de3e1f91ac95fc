/*
 * Draws a numeric keypad from a fixed list of rows: each non-empty entry becomes a NumPadKey and
 * each empty entry becomes a blank cell. When a key is tapped, PinPad plays long-press haptic
 * feedback, then calls onBackspace or onDigitPress with the key's string. NumPadKey picks its
 * fill, glyph colour and alpha from the dark and enabled flags. Each key keeps one interaction
 * source that both pressScale and clickable use. The single enabled flag turns every key on or off
 * together.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.darkSurface05
import `is`.spatula.merchant.ui.theme.darkSurface15
import `is`.spatula.merchant.ui.theme.darkSurface60
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textMuted
import `is`.spatula.merchant.ui.theme.textPrimary

/**
 * Numeric keypad: 3 × 4 grid of 64dp keys with haptic feedback.
 *
 * Two visual modes share the same layout:
 *  - [dark] keys: tonal `darkSurface05` fill when enabled, transparent when
 *    disabled; white glyph (backspace in `darkSurface60`).
 *  - light keys: `surfaceRaised` fill when enabled, recessed in
 *    `surfaceInset` when disabled; glyphs in `textPrimary` (disabled keys in
 *    `textMuted`).
 */
private val KeyHeight = 64.dp

/** Upper bound on keypad width. */
private val PadMaxWidth = 320.dp

/**
 * Every cell has weight 1f, so the three cells split the row width equally after the Spacing.md
 * gaps, and the pad is never wider than PadMaxWidth. onDigitPress gets the key's own string, so
 * pressing the middle key of the second row passes "5".
 */
@Composable
fun PinPad(
    onDigitPress: (String) -> Unit,
    onBackspace: () -> Unit,
    enabled: Boolean = true,
    dark: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // This is read once per composition and captured by every key's onClick lambda.
    val haptic = LocalHapticFeedback.current
    // Layout-only data; the backspace label comes from a string resource below.
    val rows =
        listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("", "0", "\u232B"),  // \u232B = backspace icon; empty = spacer cell
        )

    Column(
        modifier = modifier.widthIn(max = PadMaxWidth),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The bottom row starts with an empty entry so that "0" stays under the middle column.
        rows.forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                row.forEach { key ->
                    if (key.isEmpty()) {
                        // Weight 1f plus KeyHeight make the blank cell the same width and height
                        // as a real key, so the bottom row lines up with the rows above.
                        Spacer(Modifier.weight(1f).height(KeyHeight))
                    } else {
                        // This must match the literal in rows. If the two differ, that key is
                        // drawn as text and its press calls onDigitPress with the glyph.
                        val isBack = key == "\u232B"
                        NumPadKey(
                            label = key,
                            isBackspace = isBack,
                            enabled = enabled,
                            dark = dark,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                if (isBack) onBackspace() else onDigitPress(key)
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one key. The caller supplies the weight through modifier, and onClick already includes the
 * haptic feedback.
 */
@Composable
private fun NumPadKey(
    label: String,
    isBackspace: Boolean,
    enabled: Boolean,
    dark: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val fillColor = if (dark) darkSurface05 else surfaceRaised
    // Disabled keys are transparent in dark; on light they recess into
    // `surfaceInset`.
    val disabledFill = if (dark) Color.Transparent else surfaceInset
    // In dark mode the glyph colour ignores enabled, so a disabled key differs only by alpha. In
    // light mode both the colour and the alpha change.
    val contentColor =
        if (dark) {
            if (isBackspace) darkSurface60 else Color.White
        } else {
            if (enabled) textPrimary else textMuted
        }
    // For example, a disabled dark digit is White at 0.3 alpha, and a disabled light digit is
    // textMuted at 0.5.
    val contentAlpha = if (enabled) 1.0f else if (dark) 0.3f else 0.5f
    // remember keeps the same source across recompositions, so pressScale and clickable see the
    // same presses.
    val interaction = remember { MutableInteractionSource() }

    // heightIn comes before height, so if Sizes.touchTarget is larger than 64dp the key takes that
    // height instead. clip comes before background and the bounded ripple, so the fill and ripple
    // follow Radius.buttonShape. pressScale sits outside both, so it acts on the whole drawn key.
    Box(
        modifier =
            modifier
                .heightIn(min = Sizes.touchTarget)
                .height(KeyHeight)
                .pressScale(interaction, 0.9f)
                .clip(Radius.buttonShape)
                .background(if (enabled) fillColor else disabledFill)
                .clickable(
                    interactionSource = interaction,
                    indication = ripple(
                        bounded = true,
                        color = if (dark) darkSurface15 else primary,
                    ),
                    enabled = enabled,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The backspace key ignores its label and shows an icon instead. Its contentDescription
        // comes from a string resource, because the glyph itself is never displayed.
        if (isBackspace) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Backspace,
                contentDescription = stringResource(R.string.pinpad_backspace),
                modifier = Modifier.size(24.dp),
                tint = contentColor.copy(alpha = contentAlpha),
            )
        } else {
            // Digit keys show their label as text, so the digit itself is what is read out.
            Text(
                text = label,
                color = contentColor.copy(alpha = contentAlpha),
                fontSize = FontSize.headline,
                fontWeight = FontWeight.Light,
            )
        }
    }
}
