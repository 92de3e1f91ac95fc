package `is`.spatula.merchant.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Light palette: brand-derived primary states, neutrals, functional hues,
 * status and provider colors, plus the dark-mode base colors.
 */

/** Baseline ink #14181D in ARGB. */
private val BaselinePrimary: Color = Color(0xFF14181D)

/** Parses a hex color ("#RRGGBB" or "#AARRGGBB"); 6-digit values get full alpha. */
private fun brandColor(hex: String): Color {
    // Surrounding whitespace and one leading "#" are dropped, so " #14181D " and "14181D" parse
    // alike.
    val digits = hex.trim().removePrefix("#")
    // Parsed as Long so eight-digit values above 0x7FFFFFFF fit; non-hex or empty input throws
    // NumberFormatException.
    val value = digits.toLong(16)
    // Up to six digits are forced opaque, e.g. "#14181D" gives 0xFF14181D; toInt keeps the low 32
    // bits as ARGB. Short forms are not expanded: "FFF" gives 0xFF000FFF.
    return Color((if (digits.length <= 6) value or 0xFF000000L else value).toInt())
}

/** Scale each channel toward black by [factor] (alpha kept). */
private fun Color.darken(factor: Float): Color = copy(
    red = red * (1f - factor),
    green = green * (1f - factor),
    blue = blue * (1f - factor),
)

/** Blend each channel toward 1.0 by [amount] (alpha kept). */
private fun Color.lightTint(amount: Float): Color = copy(
    red = red + (1f - red) * amount,
    green = green + (1f - green) * amount,
    blue = blue + (1f - blue) * amount,
)

/** Brand primary. */
val Primary: Color = brandColor("#14181D")

// Interaction/tint states are derived from the brand primary; the baseline
// ink uses fixed values instead.

val PrimaryHover: Color =
    if (Primary == BaselinePrimary) Color(0xFF000000) else Primary.darken(0.28f)
/**
 * Primary currently equals BaselinePrimary, so the fixed values apply. Another brand hex takes the
 * derived path: hover scales each channel by 0.72, and light maps c to c + (1 - c) * 0.92, so 0x14
 * (0.078) becomes about 0.926.
 */
val PrimaryLight: Color =
    if (Primary == BaselinePrimary) Color(0xFFF1F5F9) else Primary.lightTint(0.92f)

// ── Neutrals ────────────────────────────────────────────────────────────────

val Accent: Color = Color(0xFF6E56CF)
/**
 * Same value as StatusScheduledBg, but a separate literal, so changing one does not move the
 * other.
 */
val AccentSoft: Color = Color(0xFFEEEBFA)

/** Grey ground behind everything; cards/panes rise onto white. */
val Surface: Color = Color(0xFFEEF1F4)
val SurfaceRaised: Color = Color(0xFFFFFFFF)
val SurfaceInset: Color = Color(0xFFF1F5F9)
/**
 * Alias of Surface, so changing Surface also changes the pane ground.
 */
val PaneGround: Color = Surface

// On-surface ink and hairlines.

val TextPrimary: Color = Color(0xFF14181D)
val TextSecondary: Color = Color(0xFF5B6672)
val TextTertiary: Color = Color(0xFF93A0AD)
val TextMuted: Color = Color(0xFFCBD5E1)
val Border: Color = Color(0xFFE4E9EE)
val BorderLight: Color = Color(0xFFF1F5F9)
/** Stronger hairline for emphasized borders. */
val BorderStrong: Color = Color(0xFFCBD5E1)

// ── Functional hues ─────────────────────────────────────────────────────────

val Success: Color = Color(0xFF16A34A)
val SuccessLight: Color = Color(0xFFF0FDF4)
/** Stronger success for solid indicator fills. */
val SuccessStrong: Color = Color(0xFF15803D)
/** Faint success wash. */
val SuccessSubtle: Color = Color(0xFFDCF3EA)

/** Darkest success green. */
val SuccessDeep: Color = Color(0xFF12946A)

/** Success-family ink for small text and chips. */
val SuccessInk: Color = Color(0xFF0B7A56)

val Warning: Color = Color(0xFFD97706)
/** Stronger warning for attention indicators. */
val WarningStrong: Color = Color(0xFFB45309)
val WarningLight: Color = Color(0xFFFFFBEB)
/** Faint warm wash, distinct from [WarningLight]. */
val WarningTint: Color = Color(0xFFFDF0DD)
val Error: Color = Color(0xFFDC2626)
val ErrorDark: Color = Color(0xFFB91C1C)
val ErrorLight: Color = Color(0xFFFEF2F2)

/** Informational blue, distinct from [Primary]. */
val Info: Color = Color(0xFF2563EB)
val InfoLight: Color = Color(0xFFEFF6FF)

// ── Status colors ───────────────────────────────────────────────────────────

val StatusNew: Color = Color(0xFF2F6FEB)
val StatusNewBg: Color = Color(0xFFE8F0FE)
/**
 * The preparing, ready and cancelled status colors alias the functional hues and follow any change
 * to them.
 */
val StatusPreparing: Color = Warning
val StatusPreparingBg: Color = WarningLight
val StatusReady: Color = Success
val StatusReadyBg: Color = SuccessLight
val StatusDone: Color = Color(0xFF94A3B8)
val StatusDoneBg: Color = BorderLight
/** Cancelled / failed ink. */
val StatusCancelled: Color = Error
val StatusCancelledBg: Color = ErrorLight
/** Scheduled ink. */
val StatusScheduled: Color = Color(0xFF6E56CF)
val StatusScheduledBg: Color = Color(0xFFEEEBFA)
/** Late ink. */
val StatusLate: Color = Color(0xFFE5484D)
val StatusLateBg: Color = Color(0xFFFCE9E9)

// ── Provider colors ─────────────────────────────────────────────────────────

val ProviderUberEats: Color = Color(0xFF06C167)
val ProviderDoorDash: Color = Color(0xFFC81400)
/**
 * Follows Primary, so a different brand hex recolors direct-order marks too.
 */
val ProviderDirect: Color = Primary
val ProviderUberEatsBg: Color = Color(0xFFE3F8EE)
val ProviderDoorDashBg: Color = Color(0xFFFDE9E6)
val ProviderDirectBg: Color = Color(0xFFEDF0F3)

// ── Payment status chip ─────────────────────────────────────────────────────

/** Fill behind the "unpaid" chip. */
val PaymentUnpaidBg: Color = Color(0xFFD92D20)

// ── Reusable container ground ───────────────────────────────────────────────

val CardGround: Color = Surface

// ── Dark mode palette ────────────────────────────────────────────────────────

val DarkBackground: Color = Color(0xFF171717)
/**
 * White, so DarkSurfaceNN below are translucent white overlays rather than dark fills.
 */
val DarkSurface: Color = Color(0xFFFFFFFF)
val DarkErrorRed: Color = Color(0xFFF87171)

// DarkSurface at the given opacity, via `DarkSurface.copy(alpha = x)`.
val DarkSurface80: Color = DarkSurface.copy(alpha = 0.80f)
val DarkSurface60: Color = DarkSurface.copy(alpha = 0.60f)
val DarkSurface50: Color = DarkSurface.copy(alpha = 0.50f)
val DarkSurface40: Color = DarkSurface.copy(alpha = 0.40f)
val DarkSurface30: Color = DarkSurface.copy(alpha = 0.30f)
val DarkSurface20: Color = DarkSurface.copy(alpha = 0.20f)
val DarkSurface15: Color = DarkSurface.copy(alpha = 0.15f)
val DarkSurface10: Color = DarkSurface.copy(alpha = 0.10f)
val DarkSurface05: Color = DarkSurface.copy(alpha = 0.05f)
