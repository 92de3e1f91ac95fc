/*
 * Draws the health-check UI: a compact status chip that sums up a list of HealthItem, and a dialog
 * that shows one HealthRow per item, with an optional help form. The chip only reports the counts.
 * Its onClick, like every callback here, belongs to the caller, and so does the decision to open
 * the dialog. The dialog sits inside FitScreenDialog, which stretches its window edge to edge and
 * pads the content by the host's system-bar insets. The help form keeps the typed message in
 * saveable local state and hands the trimmed text to onGetHelp. The caller then feeds progress and
 * outcome back through helpSending, helpResult and helpError, and DialogFooterStatus shows them.
 * LocalHealthChip lets a host place the chip through composition.
 */
package `is`.spatula.merchant.ui.components

import android.os.Build
import android.view.ViewParent
import android.view.Window
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.Error
import `is`.spatula.merchant.ui.theme.ErrorDark
import `is`.spatula.merchant.ui.theme.ErrorLight
import `is`.spatula.merchant.ui.theme.SuccessInk
import `is`.spatula.merchant.ui.theme.SuccessSubtle
import `is`.spatula.merchant.ui.theme.WarningStrong
import `is`.spatula.merchant.ui.theme.WarningTint
import `is`.spatula.merchant.ui.theme.SurfaceRaised
import `is`.spatula.merchant.ui.theme.TextPrimary

/** Longest help message the merchant can type. */
private const val HELP_MESSAGE_MAX = 500

/** Optional composable slot for the health chip; null when no host provides one. */
val LocalHealthChip: ProvidableCompositionLocal<(@Composable () -> Unit)?> = compositionLocalOf { null }

/** Line height applied to all text inside a [FitScreenDialog]. */
private val DIALOG_LINE_HEIGHT = 1.3.em

/** The everyday chip: the tally of problems and warnings ("OK" when clean). Tapping opens the
 *  health-check dialog. */
@Composable
fun HealthChip(items: List<HealthItem>, onClick: () -> Unit) {
    // The worst level sets the tone: any problem beats any warning. For example, 1 problem and 3
    // warnings give the error colours and icon.
    val problems = items.count { it.level == HealthLevel.PROBLEM }
    val warnings = items.count { it.level == HealthLevel.WARNING }
    // strong colours the icon and text, tint fills the pill, and icon is the status glyph.
    val (strong, tint, icon) = when {
        problems > 0 -> Triple(ErrorDark, ErrorLight, Icons.Default.ErrorOutline)
        warnings > 0 -> Triple(WarningStrong, WarningTint, Icons.Default.WarningAmber)
        else -> Triple(SuccessInk, SuccessSubtle, Icons.Default.CheckCircle)
    }
    // The pill background is the light counterpart of the status tone.
    Row(
        modifier = Modifier
            .bounceClick(pressedScale = 0.94f, onClick = onClick)
            .clip(RoundedCornerShape(50))
            .background(tint)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The glyph's content description is the dialog title string, not the status.
        Icon(icon, stringResource(R.string.health_title), Modifier.size(14.dp), tint = strong)
        // The chip shows the OK text only when there are neither problems nor warnings, so a list
        // that is empty or all OK reads OK.
        val text = if (problems + warnings == 0) {
            stringResource(R.string.health_chip_ok).uppercase()
        } else {
            // The count mixes both levels. With 1 problem and 3 warnings, n is 4 and is passed as
            // both the plural quantity and the format argument.
            val n = problems + warnings
            pluralStringResource(R.plurals.health_chip_issues, n, n).uppercase()
        }
        // One line: the chip must not wrap.
        Text(
            text,
            color = strong,
            fontSize = FontSize.micro,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.3.sp,
            lineHeight = 14.sp,
            softWrap = false,
            maxLines = 1
        )
    }
}

/** The health-check dialog: one row per check, grouped in one surface. When [onGetHelp] is
 *  given, a help footer lets the merchant type a message (capped at [HELP_MESSAGE_MAX]) and send
 *  it; [helpSending] disables the field and button while the send is in flight, and
 *  [helpResult] / [helpError] are shown below it. */
@Composable
fun HealthCheckDialog(
    items: List<HealthItem>,
    onDismiss: () -> Unit,
    onGetHelp: ((message: String) -> Unit)? = null,
    helpSending: Boolean = false,
    helpResult: String? = null,
    helpError: String? = null
) {
    // rememberSaveable keeps a half-typed message across configuration changes. The send button
    // clears it.
    var message by rememberSaveable { mutableStateOf("") }
    // This may be null, so it is only used through a safe call when hiding the keyboard after a
    // send.
    val kb = LocalSoftwareKeyboardController.current
    FitScreenDialog(onDismiss = onDismiss) {
        // A card with room around it inside the full-screen dialog, capped in width for tablets.
        Surface(
            modifier = Modifier.padding(Spacing.lg).widthIn(max = 560.dp).fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = SurfaceRaised
        ) {
            // The stack is a header, then the scrolling list of checks, then the optional help
            // footer.
            Column(
                modifier = Modifier
                    // Clip to the card shape so children don't paint over the rounded corners.
                    .clip(RoundedCornerShape(20.dp))
                    .padding(horizontal = Spacing.lg)
                    .padding(top = Spacing.md, bottom = Spacing.md)
            ) {
                // Header: title and a close button.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the title all the width the close button leaves, and a long
                    // title ellipsizes rather than pushing the button off.
                    Text(
                        stringResource(R.string.health_title), color = TextPrimary,
                        fontSize = FontSize.label, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // A 40dp tap box around a 20dp icon makes closing easy to hit. It calls the
                    // same onDismiss as a tap outside.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .bounceClick(onClick = onDismiss),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.Close, null, tint = TextPrimary, modifier = Modifier.size(20.dp))
                    }
                }
                // weight(1f, fill = false) lets a short list take only its own height. A long list
                // is held to the space left and scrolls, so the header and help footer stay on
                // screen.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = Spacing.md)
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                ) {
                    // A divider goes before every row but the first, so dividers only ever sit
                    // between rows. An empty list draws nothing.
                    items.forEachIndexed { i, item ->
                        if (i > 0) HorizontalDivider(thickness = 1.dp)
                        HealthRow(item)
                    }
                }
                // Help footer: the merchant's own words plus the send, then the result below it.
                if (onGetHelp != null) {
                    // Sets the help footer apart from the list of checks.
                    SpacerMd()
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(Spacing.sm)
                    ) {
                        // The field is disabled while a send is in flight. take() caps the text,
                        // so pasting 600 characters keeps only the first 500.
                        OutlinedTextField(
                            value = message,
                            onValueChange = { message = it.take(HELP_MESSAGE_MAX) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !helpSending,
                            minLines = 2, maxLines = 4,
                            placeholder = {
                                Text(
                                    stringResource(R.string.health_help_placeholder),
                                    fontSize = FontSize.body
                                )
                            },
                            shape = RoundedCornerShape(8.dp)
                        )
                        // Enabled only for text with a non-whitespace character and no send in
                        // flight, so "   " can't be sent. The click passes the trimmed text,
                        // clears the field at once whatever the outcome, then hides the keyboard.
                        Button(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                onGetHelp(message.trim())
                                message = ""
                                kb?.hide()
                            },
                            enabled = message.isNotBlank() && !helpSending,
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            // While helpSending, the label switches to the sending string, and the
                            // button and field are disabled.
                            Text(
                                text = stringResource(
                                    if (helpSending) R.string.health_help_sending else R.string.health_get_help
                                ).uppercase(),
                                fontSize = FontSize.label,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    // The result and the error are independent. If the caller passes both, both
                    // lines show, result first.
                    helpResult?.let { DialogFooterStatus(it, hasError = false) }
                    helpError?.let { DialogFooterStatus(it, hasError = true) }
                }
            }
        }
    }
}

/**
 * A Dialog that spans the whole screen: no platform default width, no fitting into the system
 * bars, and a window laid out edge to edge (also into the display cutout on API 30+). The content
 * is padded by the system-bar insets read from the host, and all text inside gets a 1.3em line
 * height.
 */
@Composable
fun FitScreenDialog(
    onDismiss: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // Read outside the Dialog, from the host window.
    val hostBars: PaddingValues = WindowInsets.systemBars.asPaddingValues()
    // usePlatformDefaultWidth = false drops the platform's width cap, and decorFitsSystemWindows =
    // false stops the dialog from insetting itself. Together with the window changes below, the
    // content can cover the whole screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // For a Compose Dialog, the content view's parent provides the dialog's Window. If it
        // doesn't, window is null and the safe calls below leave the window untouched.
        val parent: ViewParent? = LocalView.current.parent
        val window: Window? = (parent as? DialogWindowProvider)?.window
        // SideEffect runs after every successful composition, so these window settings are applied
        // again on each recomposition.
        SideEffect {
            window?.apply {
                addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            }
            // fitInsetsTypes and the ALWAYS cutout mode exist only from API 30, so the guard keeps
            // older devices off them.
            if (Build.VERSION.SDK_INT >= 30) {
                // The LayoutParams are edited and then assigned back to the window, because
                // changes to that object take effect only when they are set on the window.
                window?.attributes = window!!.attributes.apply {
                    // Don't let the window inset itself for any system bars.
                    fitInsetsTypes = 0
                    // Allows the window to extend into the display cutout on every edge.
                    layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                }
            }
        }
        // Dialog content is a new composition, so LocalTextStyle carries no line height here.
        ProvideTextStyle(
            LocalTextStyle.current.copy(
                lineHeight = DIALOG_LINE_HEIGHT
            )
        ) {
            // The window no longer insets itself. Padding by the host's bar insets keeps content
            // clear of the status and navigation bars, and the content stays centred in what is
            // left.
            Box(
                modifier = Modifier.fillMaxSize().padding(hostBars),
                contentAlignment = Alignment.Center
            ) {
                // Content runs in BoxScope, so callers can align their own children inside the
                // padded full-screen box.
                content()
            }
        }
    }
}

/** Footer status line for a dialog's send: red when [hasError], otherwise success green. */
@Composable
fun DialogFooterStatus(text: String, hasError: Boolean) =
    Text(
        text = text,
        color = if (hasError) ErrorDark else SuccessInk,
        fontSize = FontSize.body,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.fillMaxWidth()
            .padding(start = Spacing.lg, top = Spacing.sm, end = Spacing.lg)
    )

/** Vertical gap of [Spacing.md]. */
@Composable
private fun SpacerMd() {
    // An empty Box with only top padding takes Spacing.md of height and no width, so it acts as a
    // spacer.
    Box(Modifier.padding(top = Spacing.md))
}

/**
 * Shows one check as a row: a circular badge with the item's own icon, the title, a status line in
 * the level's colour, and an action button if one is given. The badge and status colours follow
 * the same level mapping as HealthChip.
 */
@Composable
fun HealthRow(item: HealthItem) {
    // This when covers all three levels, so every item gets colours and a glyph.
    val (strong, tint, icon) = when (item.level) {
        HealthLevel.OK -> Triple(SuccessInk, SuccessSubtle, Icons.Default.CheckCircle)
        HealthLevel.WARNING -> Triple(WarningStrong, WarningTint, Icons.Default.WarningAmber)
        HealthLevel.PROBLEM -> Triple(ErrorDark, ErrorLight, Icons.Default.ErrorOutline)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.sm + 2.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The badge shows item.icon in the level's tint. The level glyph appears next to the
        // status text instead.
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(tint),
            contentAlignment = Alignment.Center
        ) { Icon(item.icon, null, Modifier.size(22.dp), tint = strong) }
        // weight(1f) gives the text the space between the badge and the optional button, so a long
        // status wraps instead of pushing the button out.
        Column(Modifier.weight(1f)) {
            Text(item.title, color = TextPrimary,
                fontSize = FontSize.label, fontWeight = FontWeight.SemiBold)
            // Top alignment keeps the small glyph beside the first line when the status wraps. The
            // 1.5dp top padding lines it up with that line's text.
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(icon, null, Modifier.padding(top = 1.5.dp).size(14.dp), tint = strong)
                Text(item.status, color = strong, fontSize = FontSize.body,
                    fontWeight = FontWeight.Medium, lineHeight = DIALOG_LINE_HEIGHT)
            }
        }
        // The button appears only when both a label and an action are set. PROBLEM items get the
        // error colour, and every other level, OK included, gets the warning colour.
        if (item.actionLabel != null && item.onAction != null) Button(
            onClick = item.onAction,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (item.level == HealthLevel.PROBLEM) Error else WarningStrong,
                contentColor = Color.White
            )
        ) {
            Text(item.actionLabel, color = Color.White,
                fontSize = FontSize.label, fontWeight = FontWeight.SemiBold)
        }
    }
}
