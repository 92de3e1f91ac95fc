package `is`.spatula.merchant.ui.theme

import androidx.compose.ui.graphics.Color

// ---------------------------------------------------------------------------
// AppColors — app-specific color slots alongside the Material3 ColorScheme
// ---------------------------------------------------------------------------

data class AppColors(
    // Surface scale
    val surface: Color,
    val surfaceRaised: Color,
    val surfaceInset: Color,
    // Borders
    val border: Color,
    val borderLight: Color,
    val borderStrong: Color,
    // Text
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textMuted: Color,

    // Semantic
    val success: Color,
    val successLight: Color,
    val warning: Color,
    val warningLight: Color,
    val errorLight: Color,
    val infoLight: Color,

    // Order status
    val statusNew: Color,
    val statusNewBg: Color,
    val statusPreparing: Color,
    val statusPreparingBg: Color,
    val statusReady: Color,
    val statusReadyBg: Color,
    val statusDone: Color,
    val statusDoneBg: Color,
    val statusCancelled: Color,
    val statusCancelledBg: Color,

    // Accent
    val accent: Color,
    val accentSoft: Color,

    // Urgency / time-state indicators
    val statusScheduled: Color,
    val statusScheduledBg: Color,
    val statusLate: Color,
    val statusLateBg: Color,

    // Provider color-coding
    val providerUberEats: Color,
    val providerDoorDash: Color,
    val providerDirect: Color,

    /** Ground that order cards sit on. */
    val cardGround: Color,

    /** Ground of the pane that wraps a tab's main work surface. */
    val paneGround: Color,

    /** Darkest success tone, for success text read-outs. */
    val successDeep: Color,

    /** Success ink for foreground elements such as a checked switch thumb. */
    val successInk: Color,

    /** Soft success wash for containers. */
    val successSubtle: Color,

    /** Dark warning ink, for text on warning washes. */
    val warningStrong: Color,

    /** Soft wash of the warning hue. */
    val warningTint: Color,

    // Provider badge washes, paired with the provider colors above
    val providerUberEatsBg: Color,
    val providerDoorDashBg: Color,
    val providerDirectBg: Color,

    /** Background for the unpaid payment state. */
    val paymentUnpaidBg: Color,
)
