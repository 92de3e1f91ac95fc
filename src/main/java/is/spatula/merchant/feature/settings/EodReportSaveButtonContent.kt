/*
 * Fills a button row with one of two white, semibold layouts chosen by the saving flag, each a
 * small leading graphic, an 8 dp gap and a text label.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R

/**
 * Button content for the end-of-day report: a spinner with the sending label while saving,
 * otherwise a print icon with the print label.
 */
@Composable
internal fun RowScope.EodReportSaveButtonContent(isSaving: Boolean) {
    // Only this flag picks the branch, so the content switches between spinner and icon only when
    // the caller recomposes with a new value.
    if (isSaving) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
        // The text starts 24 dp in here (16 dp spinner plus 8 dp) against 26 dp in the idle branch
        // (18 dp icon plus 8 dp), so the label shifts 2 dp when saving toggles.
        Spacer(Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.settings_eod_sending),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
        )
    } else {
        // A null contentDescription leaves the icon out of accessibility announcements, so the
        // print text beside it is what gets read.
        Icon(
            imageVector = Icons.Default.Print,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.settings_eod_print),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
