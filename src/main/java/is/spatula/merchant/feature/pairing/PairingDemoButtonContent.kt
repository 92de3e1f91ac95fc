/*
 * Shows the inside of the demo-pairing button in a Row, driven only by the DemoUiState passed in.
 * While Loading it shows a small white spinner; Idle and Error both show the centered connect
 * label.
 */
package `is`.spatula.merchant.feature.pairing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.Spacing

@Composable
internal fun RowScope.PairingDemoButtonContent(
    demoUiState: PairingViewModel.DemoUiState,
) {
    if (demoUiState is PairingViewModel.DemoUiState.Loading) {
        // The spinner is sized by the Spacing.lg token with a thin 2dp stroke.
        CircularProgressIndicator(
            modifier = Modifier.size(Spacing.lg),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Text(
            text = stringResource(id = R.string.pairing_demo_connect),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}
