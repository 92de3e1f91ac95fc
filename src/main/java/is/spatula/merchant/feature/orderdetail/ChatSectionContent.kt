/*
 * Renders an order's chat section: a divider, then a loading spinner, an empty-state caption or
 * the message thread, followed by a single-line input with a send button and, after a failed send,
 * a tappable retry row. The draft text is held in a MutableState owned by the caller, so the
 * caller sees every edit, and both send paths clear it only after handing the text to
 * onSendMessage. Whether a send is in flight (isSending) and which text failed (unsentMessage) are
 * both supplied by the caller; this code only reads them.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.OrderMessageDto
import `is`.spatula.merchant.ui.components.pressScale
import `is`.spatula.merchant.ui.theme.Border
import `is`.spatula.merchant.ui.theme.Error
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Primary
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.TextSecondary
import `is`.spatula.merchant.ui.theme.TextTertiary

/**
 * Declared as an extension on AnimatedVisibilityScope, so it can only be called from inside an
 * AnimatedVisibility content block.
 */
@Composable
internal fun AnimatedVisibilityScope.ChatSectionContent(
    isLoading: Boolean,
    messages: List<OrderMessageDto>,
    unsentMessage: String?,
    isSending: Boolean,
    onSendMessage: (String) -> Unit,
    messageTextState: MutableState<String>,
) {
    // The `by` delegate routes every read and write through messageTextState, so typing and the
    // clears below update the caller's state directly.
    var messageText by messageTextState

    Column {
        Spacer(Modifier.height(Spacing.md))
        // Separator above the thread.
        HorizontalDivider(thickness = 1.dp, color = Border)
        Spacer(Modifier.height(Spacing.md))

        // Loading wins over content: while isLoading is true the spinner shows even if messages is
        // already non-empty, and the empty caption appears only once loading has finished with no
        // messages.
        if (isLoading) {
            Box(
                modifier = Modifier.fillMaxWidth().height(60.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Primary,
                    strokeWidth = 2.dp,
                )
            }
        } else if (messages.isEmpty()) {
            Text(
                text = stringResource(R.string.order_detail_no_messages),
                fontSize    = FontSize.caption,
                lineHeight  = 16.sp,
                color       = TextTertiary,
                modifier    = Modifier.padding(vertical = Spacing.md),
            )
        } else {
            // Messages are composed eagerly in the order given, not in a lazy list, so every
            // bubble in the thread is built on each recomposition.
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                messages.forEach { msg ->
                    MessageBubble(msg)
                }
            }
        }

        Spacer(Modifier.height(Spacing.md))

        // Message input row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            OutlinedTextField(
                value = messageText,
                onValueChange = { messageText = it },
                modifier = Modifier.weight(1f),
                textStyle = LocalTextStyle.current.copy(fontSize = FontSize.body),
                placeholder = { Text(stringResource(R.string.chat_message_placeholder)) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                // IME "Send" action triggers the send callback directly.
                keyboardActions = KeyboardActions(onSend = {
                    if (messageText.isNotBlank() && !isSending) {
                        // The text is passed on before it is cleared; a draft of only spaces is
                        // blank, so IME Send does nothing and the spaces stay in the field.
                        onSendMessage(messageText)
                        messageText = ""
                    }
                }),
                singleLine = true,
                shape = Radius.controlShape,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor   = Primary,
                    unfocusedBorderColor = Border,
                ),
            )
            // Recomputed on every recomposition from the current draft and isSending. The onClick
            // below checks only blankness because a disabled IconButton cannot be clicked, which
            // already covers the sending case.
            val sendEnabled = messageText.isNotBlank() && !isSending
            // Press feedback on the send button.
            val sendInteraction = remember { MutableInteractionSource() }
            // The same interaction source drives both pressScale and the button, so the scale
            // effect follows the button's own presses.
            IconButton(
                onClick = { if (messageText.isNotBlank()) { onSendMessage(messageText); messageText = "" } },
                enabled = sendEnabled,
                modifier = Modifier
                    .pressScale(sendInteraction),
                interactionSource = sendInteraction,
            ) {
                // While sending, the spinner takes the send icon's place inside the disabled button.
                ChatSectionSendIcon(isSending = isSending, messageText = messageTextState)
            }
        }

        // Failed message with tap-to-retry, hidden while a send is in progress.
        unsentMessage?.let { failedText ->
            if (!isSending) {
                Spacer(Modifier.height(Spacing.sm))
                // Tapping resends failedText exactly as stored and leaves the draft field
                // untouched; since unsentMessage is a parameter, hiding this row after a retry
                // depends on the caller clearing or changing it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(Radius.controlShape)
                        .clickable(role = Role.Button) { onSendMessage(failedText) }
                        .padding(vertical = Spacing.xs),
                    horizontalAlignment = Alignment.End,
                ) {
                    // The failed text and the retry label are right-aligned together, so they read
                    // as one outgoing item under the input.
                    Text(failedText, fontSize = FontSize.body, color = TextSecondary)
                    Text(
                        text = stringResource(R.string.chat_not_sent_retry),
                        fontSize = FontSize.caption,
                        fontWeight = FontWeight.SemiBold,
                        color = Error,
                    )
                }
            }
        }
    }
}
