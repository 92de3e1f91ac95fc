package `is`.spatula.merchant

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import `is`.spatula.merchant.ui.theme.PaddingLg
import `is`.spatula.merchant.ui.theme.PaddingMd
import `is`.spatula.merchant.ui.theme.Type

/**
 * Shown instead of the app when the previous run crashed within the last minute: the saved trace,
 * and a restart that starts the app normally (the trace was cleared before this showed).
 */
@Composable
internal fun CrashScreenContent(crashTrace: String) {
    val activity = LocalContext.current as Activity
    Column(
        Modifier.fillMaxSize().padding(PaddingLg).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(PaddingMd),
    ) {
        Text(stringResource(R.string.crash_title), style = Type.Title)
        Text(stringResource(R.string.crash_body))
        Button(onClick = { activity.recreate() }) { Text(stringResource(R.string.crash_restart)) }
        Text(crashTrace, fontFamily = FontFamily.Monospace, style = Type.Caption)
    }
}
