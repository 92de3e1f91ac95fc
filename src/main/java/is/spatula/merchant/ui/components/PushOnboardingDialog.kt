/*
 * Shows a notification onboarding dialog driven entirely by its caller: visibility and the
 * in-progress flag come in as parameters, and the user's choice leaves only through the two
 * callbacks. Below the body paragraph, a private row helper draws three fixed bullet points. While
 * enabling is underway, the confirm button swaps its icon for a spinner and both buttons are
 * disabled until the caller clears the flag or hides the dialog.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textSecondary

/**
 * AlertDialog with Enable and later actions; the Enable button shows a spinner
 * while [isEnabling] is true. Dismissal goes through [onLater], Enable through [onEnable].
 */
@Composable
fun PushOnboardingDialog(
  visible: Boolean,
  isEnabling: Boolean,
  onEnable: () -> Unit,
  onLater: () -> Unit,
) {
  // Nothing is composed while hidden, so showing and hiding come only from the caller flipping
  // visible.
  if (!visible) return
  AlertDialog(
    onDismissRequest = onLater,
    icon = {
      Icon(
        imageVector = Icons.Default.NotificationsActive,
        contentDescription = null,
        tint = primary,
        modifier = Modifier.size(28.dp),
      )
    },
    title = {
      Text(
        stringResource(R.string.push_onboarding_title),
        fontWeight = FontWeight.SemiBold,
      )
    },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The body uses the same size and 18sp line height as each bullet, so the paragraph and
        // the list read as one block.
        Text(
          stringResource(R.string.push_onboarding_body),
          color = textSecondary,
          fontSize = FontSize.body,
          lineHeight = 18.sp,
        )
        // This adds to the Column's 8dp spacing and each row's 6dp top padding, so the gap above
        // the first bullet is 8 + 4 + 8 + 6 = 26dp, while the gap between bullets is 8 + 6 = 14dp.
        Spacer(Modifier.height(4.dp))
        BulletRow(stringResource(R.string.push_onboarding_bullet_1))
        BulletRow(stringResource(R.string.push_onboarding_bullet_2))
        BulletRow(stringResource(R.string.push_onboarding_bullet_3))
      }
    },
    confirmButton = {
      Button(
        onClick = onEnable,
        enabled = !isEnabling,
        shape = Radius.chipShape,
        colors = ButtonDefaults.buttonColors(
          containerColor = primary,
          contentColor = Color.White,
        ),
      ) {
        // Only the enabled colors are overridden, so while disabled the button takes the library's
        // default disabled container color, yet the spinner and label stay white because their
        // colors are set directly.
        if (isEnabling) {
          // A 16dp spinner with a 2dp stroke replaces the 18dp icon, followed by 8dp of spacing
          // instead of 6dp.
          CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
            color = Color.White,
          )
          Spacer(Modifier.width(8.dp))
          Text(
            stringResource(R.string.push_onboarding_enabling),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
          )
        } else {
          Icon(
            imageVector = Icons.Default.Notifications,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(18.dp),
          )
          Spacer(Modifier.width(6.dp))
          Text(
            stringResource(R.string.push_onboarding_enable),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
          )
        }
      }
    },
    dismissButton = {
      TextButton(
        onClick = onLater,
        enabled = !isEnabling,
      ) {
        // This shares the enabling guard with the confirm button, so Later cannot be tapped until
        // the caller clears the flag.
        Text(
          stringResource(R.string.push_onboarding_later),
          color = textSecondary,
          fontWeight = FontWeight.Medium,
        )
      }
    },
    shape = Radius.sheetShape,
    containerColor = surfaceRaised,
  )
}

/**
 * Draws a small dot beside text that can wrap: with top alignment, the dot's 7dp offset plus half
 * its 4dp size puts its centre 9 units down, the middle of an 18sp first line at default font
 * scale, however many lines follow.
 */
@Composable
private fun BulletRow(text: String) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 6.dp),
    verticalAlignment = Alignment.Top,
  ) {
    Box(
      modifier = Modifier
        .padding(top = 7.dp)
        .size(4.dp)
        .clip(CircleShape)
        .background(textSecondary),
    )
    Spacer(Modifier.width(10.dp))
    Text(
      text,
      color = textSecondary,
      fontSize = FontSize.body,
      lineHeight = 18.sp,
    )
  }
}
