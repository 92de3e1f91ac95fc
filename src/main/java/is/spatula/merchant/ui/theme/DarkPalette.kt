/*
 * Holds fixed ARGB dark-mode colors in one object whose members reuse names of the top-level light
 * tokens in this package, so callers choose a theme by qualifying with DarkPalette; only some
 * light tokens have a dark twin.
 */
package `is`.spatula.merchant.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Dark counterparts of the light token set: surfaces, text, borders,
 * primary/on-primary, status washes and provider colors.
 */
object DarkPalette {
    val Surface: Color = Color(0xFF0B0D0F)
    val PaneGround: Color = Color(0xFF101315)
    val SurfaceRaised: Color = Color(0xFF17191C)
    val SurfaceInset: Color = Color(0xFF22262A)
    val TextPrimary: Color = Color(0xFFF2F5F8)
    val TextSecondary: Color = Color(0xFF98A2AD)
    val TextTertiary: Color = Color(0xFF6B747E)
    val Border: Color = Color(0xFF26292E)
    val Track: Color = Color(0xFF2A2E33)
    /**
     * Primary and OnPrimary invert the light scheme: a white fill carrying the light brand ink
     * 0xFF14181D as its content color.
     */
    val Primary: Color = Color(0xFFFFFFFF)
    val OnPrimary: Color = Color(0xFF14181D)
    val StatusNewBg: Color = Color(0xFF1B2436)
    val WarningTint: Color = Color(0xFF2C2413)
    val SuccessSubtle: Color = Color(0xFF12281F)
    val StatusLateBg: Color = Color(0xFF2E1719)
    val ProviderUberEatsBg: Color = Color(0xFF0F2A1E)
    val ProviderDoorDash: Color = Color(0xFFFF6B57)
    val ProviderDoorDashBg: Color = Color(0xFF2E1614)
    /**
     * Shares SurfaceInset's value.
     */
    val ProviderDirectBg: Color = Color(0xFF22262A)
    val SuccessInk: Color = Color(0xFF4ADE9E)
    val PaymentUnpaidBg: Color = Color(0xFFE5484D)
}
