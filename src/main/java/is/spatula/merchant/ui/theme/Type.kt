/*
 * Sets up the app's text styles: one variable font family and a Material3 Typography scale built
 * on it. Each Font entry points at the same font resource, and its weight axis is set to that
 * weight's number, so SemiBold renders at axis value 600. Every style shares the family, the
 * tabular-figures feature and the tight padding and line-height settings. Styles without a colour
 * (bodyLarge and all labels) take it from the calling Text or the surrounding content colour.
 * labelSmall is the only style with extra letter spacing.
 */
package `is`.spatula.merchant.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R

// ─── Font definitions ───
// Plus Jakarta Sans — clean geometric sans-serif, built-in variable-weight axis.
// FontVariation.Settings drives the weight.

private fun jakarta(weight: FontWeight) = Font(
    resId = R.font.plus_jakarta_sans,
    weight = weight,
    variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight)),
)

// Digits are tabular (monospaced cells) so code/price columns stay aligned.
private const val TabularFigures = "tnum"

// ─── Font family ───
val AppFontFamily = FontFamily(
    jakarta(FontWeight.Light),
    jakarta(FontWeight.Normal),
    jakarta(FontWeight.Medium),
    jakarta(FontWeight.SemiBold),
    jakarta(FontWeight.Bold),
    jakarta(FontWeight.ExtraBold),
)

// No font padding + centre-aligned, trimmed line height, so the glyph box has no extra slack above/below —
// tables/lists size their rows from text metrics, and extra padding would leave text visually off-centre
// in its cell.
@Suppress("DEPRECATION")
private val TightPlatformStyle = PlatformTextStyle(includeFontPadding = false)
/**
 * Center spreads the extra line height evenly and Trim.Both removes it above the first line and
 * below the last. For bodyMedium, 14sp text in a 20sp line gives 6sp extra: 3sp above and 3sp
 * below. On a single line both are trimmed, so the row sizes to the glyphs rather than the full
 * 20sp. Lines inside multi-line text keep their spacing. The deprecation suppression above covers
 * the includeFontPadding parameter.
 */
private val TightLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.Both,
)

// ─── Typography scale ───
val AppTypography = Typography(
    // screen titles
    displayLarge = TextStyle(
        fontFamily = AppFontFamily,
        fontWeight = FontWeight.Bold,
        fontFeatureSettings = TabularFigures,
        fontSize = 32.sp,
        lineHeight = 40.sp,
        color = textPrimary,
        platformStyle = TightPlatformStyle,
        lineHeightStyle = TightLineHeight,
    ),
    headlineLarge = TextStyle(
        fontFamily = AppFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontFeatureSettings = TabularFigures,
        fontSize = 24.sp,
        lineHeight = 32.sp,
        color = textPrimary,
        platformStyle = TightPlatformStyle,
        lineHeightStyle = TightLineHeight,
    ),
    headlineMedium = TextStyle(
        fontFamily = AppFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontFeatureSettings = TabularFigures,
        fontSize = 20.sp,
        lineHeight = 28.sp,
        color = textPrimary,
        platformStyle = TightPlatformStyle,
        lineHeightStyle = TightLineHeight,
    ),

    // title/headline variants
    titleLarge = TextStyle(
        fontFamily = AppFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontFeatureSettings = TabularFigures,
        fontSize = 17.sp,
        lineHeight = 24.sp,
        color = textPrimary,
        platformStyle = TightPlatformStyle,
        lineHeightStyle = TightLineHeight,
    ),
    titleMedium = TextStyle(
        fontFamily = AppFontFamily,
        fontWeight = FontWeight.Medium,
        fontFeatureSettings = TabularFigures,
        fontSize = 15.sp,
        lineHeight = 20.sp,
        color = textPrimary,
        platformStyle = TightPlatformStyle,
        lineHeightStyle = TightLineHeight,
    ),
    titleSmall = TextStyle(
        fontFamily = AppFontFamily,
        fontWeight = FontWeight.Medium,
        fontFeatureSettings = TabularFigures,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        color = textPrimary,
        platformStyle = TightPlatformStyle,
        lineHeightStyle = TightLineHeight,
    ),

    // body
    bodyLarge = TextStyle(
        fontFamily = AppFontFamily,
        fontWeight = FontWeight.Normal,
        fontFeatureSettings = TabularFigures,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        platformStyle = TightPlatformStyle,
        lineHeightStyle = TightLineHeight,
    ),
    bodyMedium = TextStyle(
        fontFamily = AppFontFamily,
        fontWeight = FontWeight.Normal,
        fontFeatureSettings = TabularFigures,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        color = textSecondary,
        platformStyle = TightPlatformStyle,
        lineHeightStyle = TightLineHeight,
    ),
    bodySmall = TextStyle(
        fontFamily = AppFontFamily,
        fontWeight = FontWeight.Normal,
        fontFeatureSettings = TabularFigures,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        color = textTertiary,
        platformStyle = TightPlatformStyle,
        lineHeightStyle = TightLineHeight,
    ),

    // labels
    labelLarge = TextStyle(
        fontFamily = AppFontFamily,
        fontWeight = FontWeight.Medium,
        fontFeatureSettings = TabularFigures,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        platformStyle = TightPlatformStyle,
        lineHeightStyle = TightLineHeight,
    ),
    labelMedium = TextStyle(
        fontFamily = AppFontFamily,
        fontWeight = FontWeight.Medium,
        fontFeatureSettings = TabularFigures,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        platformStyle = TightPlatformStyle,
        lineHeightStyle = TightLineHeight,
    ),
    labelSmall = TextStyle(
        fontFamily = AppFontFamily,
        fontWeight = FontWeight.Medium,
        fontFeatureSettings = TabularFigures,
        fontSize = 11.sp,
        letterSpacing = 0.5.sp,
        lineHeight = 14.sp,
        platformStyle = TightPlatformStyle,
        lineHeightStyle = TightLineHeight,
    ),
)
