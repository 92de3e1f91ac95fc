/*
 * Renders the trailing icon of the order chat input, choosing between a progress spinner and a
 * tinted send icon.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.textMuted

/**
 * Reads messageText.value during composition, so edits to the text recompose this icon and update
 * its tint.
 */
@Composable
internal fun ChatSectionSendIcon(
    isSending: Boolean,
    messageText: MutableState<String>,
) {
    when {
        // While a send is in progress, the spinner replaces the icon entirely, leaving no content
        // description or tint for that state. Any text that is empty or only whitespace, such as "
        // ", gets the muted tint, and any other character gives primary.
        isSending ->
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = primary,
                strokeWidth = 2.dp,
            )
        else ->
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = stringResource(R.string.order_detail_message_send),
                tint = if (messageText.value.isNotBlank()) primary else textMuted,
            )
    }
}
