/*
 * Supplies a snackbar renderer whose SnackbarData parameter matches the snackbar slot of
 * SnackbarHost, drawing each message on the theme's dark background with white text.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import `is`.spatula.merchant.ui.theme.darkBackground

/**
 * Both action color parameters get the same value, so the action looks the same whichever one the
 * Snackbar applies.
 */
val SettingsSnackbar: @Composable (SnackbarData) -> Unit = { data: SnackbarData ->
  Snackbar(
    snackbarData = data,
    containerColor = darkBackground,
    contentColor = Color.White,
    actionColor = Color(0xFF93C5FD),
    actionContentColor = Color(0xFF93C5FD),
    dismissActionContentColor = Color.White
  )
}
