/*
 * Gives the screens short theme names: lower-case colour tokens that alias the capitalised colour
 * values, spacing, shape and stroke constants, and two objects of named text styles. Every value
 * here is read from the theme's own definitions except three literal sizes, a 6 dp padding and the
 * 1 and 2 dp strokes. Changing a colour belongs in the capitalised definition, and every alias
 * then follows it.
 */
package `is`.spatula.merchant.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

// Lower-case token names used by the theme and screens; each points at the value Color.kt,
// Spacing, Radius and AppTypography already hold, so there is one definition of every colour.

val primary: Color = Primary
val primaryLight: Color = PrimaryLight
val accent: Color = Accent
val accentSoft: Color = AccentSoft
val surface: Color = Surface
val surfaceRaised: Color = SurfaceRaised
val surfaceInset: Color = SurfaceInset
val paneGround: Color = PaneGround
val cardGround: Color = CardGround
val textPrimary: Color = TextPrimary
val textSecondary: Color = TextSecondary
val textTertiary: Color = TextTertiary
val textMuted: Color = TextMuted
val border: Color = Border
val borderLight: Color = BorderLight
val borderStrong: Color = BorderStrong
val success: Color = Success
val successLight: Color = SuccessLight
val successStrong: Color = SuccessStrong
val successSubtle: Color = SuccessSubtle
val successDeep: Color = SuccessDeep
val successInk: Color = SuccessInk
val warning: Color = Warning
val warningStrong: Color = WarningStrong
val warningLight: Color = WarningLight
val warningTint: Color = WarningTint
val error: Color = Error
val errorDark: Color = ErrorDark
val errorLight: Color = ErrorLight
val info: Color = Info
val infoLight: Color = InfoLight
/**
 * The status colours come in pairs: a foreground value and a matching Bg value, each aliasing its
 * capitalised twin.
 */
val statusNew: Color = StatusNew
val statusNewBg: Color = StatusNewBg
val statusPreparing: Color = StatusPreparing
val statusPreparingBg: Color = StatusPreparingBg
val statusReady: Color = StatusReady
val statusReadyBg: Color = StatusReadyBg
val statusDone: Color = StatusDone
val statusDoneBg: Color = StatusDoneBg
val statusCancelled: Color = StatusCancelled
val statusCancelledBg: Color = StatusCancelledBg
val statusScheduled: Color = StatusScheduled
val statusScheduledBg: Color = StatusScheduledBg
val statusLate: Color = StatusLate
val statusLateBg: Color = StatusLateBg
/**
 * Provider colours also pair a foreground with a Bg value; they alias the capitalised provider
 * definitions without change.
 */
val providerUberEats: Color = ProviderUberEats
val providerDoorDash: Color = ProviderDoorDash
val providerDirect: Color = ProviderDirect
val providerUberEatsBg: Color = ProviderUberEatsBg
val providerDoorDashBg: Color = ProviderDoorDashBg
val providerDirectBg: Color = ProviderDirectBg
val paymentUnpaidBg: Color = PaymentUnpaidBg
/**
 * The numbered dark surfaces alias capitalised values of the same suffix; the numbers are used
 * only as names here.
 */
val darkBackground: Color = DarkBackground
val darkErrorRed: Color = DarkErrorRed
val darkSurface05: Color = DarkSurface05
val darkSurface10: Color = DarkSurface10
val darkSurface15: Color = DarkSurface15
val darkSurface20: Color = DarkSurface20
val darkSurface40: Color = DarkSurface40
val darkSurface60: Color = DarkSurface60
val darkSurface80: Color = DarkSurface80

// Spacing, shape and stroke names used by the settings screens.
val PaddingXs = Spacing.xs
/**
 * The one padding not taken from Spacing: a literal 6 dp.
 */
val PaddingSmXs = 6.dp
val PaddingMd = Spacing.md
val PaddingLg = Spacing.lg
val PaddingXl = Spacing.xl
val PaddingXxl = Spacing.xxl
/**
 * A Dp radius given to RoundedCornerShape rounds all four corners equally, here by Radius.card.
 */
val ShapeCard = RoundedCornerShape(Radius.card)
/**
 * Stroke widths are literals, not Spacing steps: 1 dp hairline, 2 dp accent.
 */
val BorderWidthHairline = 1.dp
val BorderWidthAccent = 2.dp

/** Named text styles over [AppTypography]; the Mono ones set figures in a monospace face. */
object Type {
    /**
     * Title and Caption are AppTypography's own styles; the Mono styles are copies that replace
     * only the font family and keep size, weight and spacing.
     */
    val Title: TextStyle = AppTypography.titleMedium
    val Caption: TextStyle = AppTypography.bodySmall
    val MonoBody: TextStyle = AppTypography.bodyMedium.copy(fontFamily = FontFamily.Monospace)
    val MonoCaption: TextStyle = AppTypography.labelSmall.copy(fontFamily = FontFamily.Monospace)
}

/**
 * Its one style is AppTypography.labelSmall unchanged, the same base that Type.MonoCaption re-sets
 * in a monospace face.
 */
object SpatulaType {
    /** Small upper-case labels on cards (tags, meta line). */
    val captionLabel: TextStyle = AppTypography.labelSmall
}
