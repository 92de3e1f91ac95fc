/*
 * Builds the app's light Material3 theme and exposes a second set of design-system colour tokens
 * through a composition local. DefaultAppColors packs the top-level colour values into one
 * AppColors object. That same object is both the fallback for LocalAppColors and the value
 * MerchantAppTheme provides, so the `appColors` extension returns the same tokens whether or not
 * it is read under the theme. AppColorScheme and AppShapes map tokens onto Material roles, so
 * stock Material components pick up the palette. Because LocalAppColors defers its default to a
 * lambda, it can be declared above DefaultAppColors without reading it before it is initialised.
 */
package `is`.spatula.merchant.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Design-system [AppColors] as a composition local, for ad-hoc `CompositionLocalProvider` scoping. */
val LocalAppColors = staticCompositionLocalOf { DefaultAppColors }

/**
 * Arguments are positional, so their order must match the AppColors constructor's parameter order
 * exactly. Swapping two Color arguments still compiles and silently moves a colour to the wrong
 * token.
 */
private val DefaultAppColors = AppColors(
    surface,
    surfaceRaised,
    surfaceInset,
    border,
    borderLight,
    borderStrong,
    textPrimary,
    textSecondary,
    textTertiary,
    textMuted,
    success,
    successLight,
    warning,
    warningLight,
    errorLight,
    infoLight,
    statusNew,
    statusNewBg,
    statusPreparing,
    statusPreparingBg,
    statusReady,
    statusReadyBg,
    statusDone,
    statusDoneBg,
    statusCancelled,
    statusCancelledBg,
    accent,
    accentSoft,
    statusScheduled,
    statusScheduledBg,
    statusLate,
    statusLateBg,
    providerUberEats,
    providerDoorDash,
    providerDirect,
    cardGround,
    paneGround,
    successDeep,
    successInk,
    successSubtle,
    warningStrong,
    warningTint,
    providerUberEatsBg,
    providerDoorDashBg,
    providerDirectBg,
    paymentUnpaidBg,
)

/**
 * Roles not set here keep the lightColorScheme defaults. Secondary and its container reuse the
 * primary colours, so components that use the secondary role look the same as primary ones.
 */
private val AppColorScheme = lightColorScheme(
    primary = primary,
    onPrimary = Color.White,
    primaryContainer = primaryLight,
    onPrimaryContainer = primary,
    inversePrimary = Color(0xFF93C5FD),
    secondary = primary,
    onSecondary = Color.White,
    secondaryContainer = primaryLight,
    onSecondaryContainer = primary,
    background = surface,
    onBackground = textPrimary,
    surface = surfaceRaised,
    onSurface = textPrimary,
    surfaceVariant = surfaceInset,
    onSurfaceVariant = textSecondary,
    inverseSurface = darkBackground,
    inverseOnSurface = Color.White,
    error = error,
    onError = Color.White,
    errorContainer = errorLight,
    onErrorContainer = error,
    outline = borderStrong,
    outlineVariant = border,
)

/**
 * Shapes only takes CornerBasedShape, so a Radius shape of another kind would not compile here.
 */
private val AppShapes = Shapes(
    extraSmall = Radius.chipShape,
    small = Radius.chipShape,
    medium = Radius.buttonShape,
    large = Radius.cardShape,
    extraLarge = Radius.sheetShape,
)

/** Design-system colour tokens of the current composition, read from [LocalAppColors]. */
val MaterialTheme.appColors: AppColors
    /**
     * Only callable inside composition. It returns the nearest provided AppColors, or
     * DefaultAppColors when no provider is above.
     */
    @Composable get() = LocalAppColors.current

/**
 * Theme entry point — provides the [AppColors] tokens and wires Material3 so system components
 * (dialogs, sheets, nav bars) render in the same palette.
 */
@Composable
fun MerchantAppTheme(content: @Composable () -> Unit) {
    // The tokens are provided outside MaterialTheme, so content sees both the AppColors tokens and
    // the Material scheme.
    CompositionLocalProvider(LocalAppColors provides DefaultAppColors) {
        MaterialTheme(
            colorScheme = AppColorScheme,
            shapes = AppShapes,
            typography = AppTypography,
            content = content,
        )
    }
}
