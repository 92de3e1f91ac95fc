/*
 * Builds the printer-search step of the settings flow. A PrinterScanner is created once, started
 * when the step appears (on newer Android, after a Bluetooth permission request) and stopped when
 * the step leaves, and its state flow drives everything shown. FindPrintersStep turns that state
 * into sorted DeviceRow entries, gives each address not yet added a stable letter, and keeps
 * per-address test and pairing progress in Compose state. Row buttons call testPrinter, which
 * sends an identify slip on the IO dispatcher, or pairing, which pairs over Bluetooth and then
 * reports the printer through onPick; adding a paired printer calls onPick directly. Addresses are
 * matched against the ones already set up without regard to case.
 */
package `is`.spatula.merchant.feature.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.di.escPosPrinter
import `is`.spatula.merchant.core.di.starPrinterPreferences
import `is`.spatula.merchant.core.printing.PrinterScanner
import `is`.spatula.merchant.ui.theme.BorderWidthHairline
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.error
import `is`.spatula.merchant.ui.theme.successInk
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.textTertiary
import kotlinx.coroutines.launch

/**
 * Searches for printers on every channel (built-in, USB, Wi-Fi, Bluetooth) and
 * lists them. Each row can be tested, paired or added.
 *
 * Screen-local side effects (requesting the Bluetooth permission, the scan,
 * closing the scanner when the step leaves composition) live here.
 */
@Composable
fun FindPrintersStep(
    existingAddresses: Set<String>,
    builtInAvailable: Boolean,
    onPick: (FoundPick) -> Unit,
    onManual: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The scanner is remembered so every recomposition reuses one instance; the DisposableEffect
    // below stops that same instance when the step leaves composition.
    val scanner = remember { PrinterScanner(context) }
    // Each scan update (printers, channels still searching, Bluetooth status, Wi-Fi status)
    // recomposes the step through this state.
    val state by scanner.state.collectAsState()
    // Maps each address to its letter and lives across recompositions. Because the next letter
    // comes from the map's size, the first unadded address gets A and the next B. An address keeps
    // its letter as long as the step stays composed, even after it is added.
    val letters = remember { LinkedHashMap<String, String>() }
    // Addresses with a test print in flight; testPrinter adds and removes them, and while an
    // address is here its row shows a spinner instead of its Test button.
    val testing = remember { mutableStateListOf<String>() }
    // Result of the last test per address: true when the slip was sent, false when sending failed,
    // absent when the printer was never tested. DeviceRow turns it into a caption.
    val tested = remember { mutableStateMapOf<String, Boolean>() }
    // A Bluetooth row waiting on the pairing prompt.
    var selected by remember { mutableStateOf<String?>(null) }
    // A row whose pairing attempt did not succeed.
    var pairFailed by remember { mutableStateOf<String?>(null) }
    // Whether the expander for the other Bluetooth devices is open.
    var moreOpen by remember { mutableStateOf(false) }
    // Whether the help section with the manual-add button is open.
    var helpOpen by remember { mutableStateOf(false) }
    // Lowercased again only when existingAddresses changes, so isAdded can compare without regard
    // to case: an address stored in upper case still matches the same address scanned in lower
    // case.
    val existing = remember(existingAddresses) {
        existingAddresses.map { it.lowercase() }.toSet()
    }

    // The callback ignores which permissions were granted and starts the scan whatever the user
    // answers. ChannelNotice offers to ask again when the scanner reports NO_PERMISSION.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { scanner.start(scope) }

    // Shared by the first search, the Search again button and the permission notice.
    fun startSearch() {
        // From Android 12 (API 31), scanning for and connecting to Bluetooth devices need runtime
        // permissions, so the scan waits for the permission dialog. Older versions start straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            launcher.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN))
        } else {
            scanner.start(scope)
        }
    }

    // Start searching as soon as the step is shown.
    LaunchedEffect(Unit) { startSearch() }
    // Stops the scanner when the step leaves composition, so the search does not outlive the step.
    DisposableEffect(Unit) { onDispose { scanner.stop() } }

    // The built-in printer is dropped when builtInAvailable is false; printers on every other
    // channel pass.
    val found = state.printers
        .filter { builtInAvailable || it.channel != PrinterScanner.Channel.BUILT_IN }
    // Every printer not yet added gets a letter, including the ones
    // under "See others".
    for (printer in found + state.otherBluetooth) {
        // Letters are only handed out, never taken back. If two unadded printers arrive first and
        // a third arrives later, they get A, B and then C. A printer that is already set up when
        // first seen gets no letter.
        if (!isAdded(existing, printer) && printer.address !in letters) {
            letters[printer.address] = ('A' + letters.size).toString()
        }
    }
    // compareBy puts false before true. The order is unadded paired, then unadded unpaired, then
    // added paired, then added unpaired. sortedWith is stable, so ties keep the scanner's order.
    val rows = found.sortedWith(
        compareBy(
            // A machine already set up sinks to the bottom —
            // what is left to do goes first, what is done goes last.
            { isAdded(existing, it) },
            // Then paired printers before unpaired ones.
            { !it.paired },
        ),
    )

    Column(
        modifier = Modifier
            .heightIn(min = 260.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // The header shows a spinner while any channel is still searching and a Search again
        // button once every channel is done.
        SearchHeader(looking = state.searching.isNotEmpty(), searching = state.searching, onSearch = ::startSearch)

        // The empty message waits until every channel has finished, so it does not appear during a
        // search. Devices under the other Bluetooth expander do not count as rows here.
        if (rows.isEmpty() && state.searching.isEmpty()) {
            Text(
                stringResource(R.string.printer_find_none),
                color = textSecondary, fontSize = FontSize.label,
                modifier = Modifier.padding(vertical = 16.dp),
            )
        }

        // Each row looks up its state by its own address, so a test or pairing on one row leaves
        // the captions of other rows unchanged.
        rows.forEach { printer ->
            DeviceRow(
                printer = printer, added = isAdded(existing, printer), letter = letters[printer.address],
                testing = printer.address in testing, tested = tested[printer.address],
                pairing = selected == printer.address, pairFailed = pairFailed == printer.address,
                onTest = {
                    scope.launch {
                        // Launched in the composition's scope, so the test is cancelled if the
                        // step leaves composition.
                        testPrinter(printer, letters, testing, tested, context)
                    }
                },
                onAdd = {
                    if (printer.channel == PrinterScanner.Channel.BUILT_IN) onPick(FoundPick.BuiltIn)
                    else {
                        // A Star is flagged before it is handed on.
                        if (printer.isStar) {
                            context.starPrinterPreferences.setStar(printer.address, true)
                        }
                        // Hands on the address, port, suggested name (empty for a Wi-Fi printer of
                        // unknown model) and paper width, which may be null.
                        onPick(
                            FoundPick.Address(
                                printer.address, printer.port, suggestedName(printer),
                                printer.paperWidthMm,
                            ),
                        )
                    }
                },
                onPair = {
                    scope.launch {
                        // pairing marks this row as waiting through selected and clears any
                        // earlier failure. On success it calls onPick itself, so the Add path is
                        // not needed for an unpaired printer.
                        pairing(
                            scanner, printer, context, onPick,
                            onPairing = { selected = it }, onPairFailed = { pairFailed = it },
                        )
                    }
                },
            )
        }

        // Placed after the found rows, so Bluetooth and Wi-Fi problems appear below the printers
        // already listed.
        ChannelNotice(state = state, onGrant = ::startSearch, onBluetoothSettings = {
            context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        })

        // The expander appears only when the scan has reported Bluetooth devices outside the main
        // list; its label carries their count.
        if (state.otherBluetooth.isNotEmpty()) {
            HorizontalDivider(color = border)
            ExpandRow(stringResource(R.string.printer_find_other_bt, state.otherBluetooth.size), moreOpen) { moreOpen = !moreOpen }
            if (moreOpen) {
                // Same order and same callbacks as the main rows. These devices are not filtered
                // by builtInAvailable, and their letters were handed out by the loop above.
                state.otherBluetooth
                    .sortedWith(compareBy({ isAdded(existing, it) }, { !it.paired }))
                    .forEach { printer ->
                    DeviceRow(
                        printer = printer, added = isAdded(existing, printer),
                        letter = letters[printer.address],
                        testing = printer.address in testing, tested = tested[printer.address],
                        pairing = selected == printer.address, pairFailed = pairFailed == printer.address,
                        onTest = {
                            scope.launch {
                                testPrinter(printer, letters, testing, tested, context)
                            }
                        },
                        onAdd = {
                            if (printer.channel == PrinterScanner.Channel.BUILT_IN) onPick(FoundPick.BuiltIn)
                            else {
                                if (printer.isStar) {
                                    context.starPrinterPreferences.setStar(printer.address, true)
                                }
                                // Same hand-off as the main list's Add: the Star flag is written
                                // first, then an Address pick follows.
                                onPick(FoundPick.Address(printer.address, printer.port, suggestedName(printer), printer.paperWidthMm))
                            }
                        },
                        onPair = {
                            scope.launch {
                                pairing(
                                    scanner, printer, context, onPick,
                                    onPairing = { selected = it }, onPairFailed = { pairFailed = it },
                                )
                            }
                        },
                    )
                }
            }
        }

        // The help expander is always shown, whether or not printers were found.
        HorizontalDivider(color = border)
        ExpandRow(
            stringResource(R.string.printer_find_help),
            helpOpen,
        ) { helpOpen = !helpOpen }
        if (helpOpen) {
            Column(
                modifier = Modifier.padding(start = 34.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    stringResource(R.string.printer_find_help_wifi),
                    color = textSecondary, fontSize = FontSize.body,
                )
                Text(
                    stringResource(R.string.printer_find_help_bt),
                    color = textSecondary, fontSize = FontSize.body,
                )
                Text(
                    stringResource(R.string.printer_find_help_usb),
                    color = textSecondary, fontSize = FontSize.body,
                )
                // In this step, onManual is called only from this button.
                TextButton(onClick = onManual, contentPadding = PaddingValues(0.dp)) {
                    Text(stringResource(R.string.printer_find_add_manual), color = textPrimary)
                }
            }
        }
    }
}

/** Whether the printer's address is already set up (case-insensitive). */
private fun isAdded(existing: Set<String>, printer: PrinterScanner.Found) =
    printer.address.lowercase() in existing

/**
 * Draws one printer row: a letter tile, the name with a channel line and an outcome caption, then
 * an action area chosen from the added, pairing, paired or unpaired state.
 */
@Composable
private fun DeviceRow(
    printer: PrinterScanner.Found,
    added: Boolean,
    letter: String?,
    testing: Boolean,
    tested: Boolean?,
    pairing: Boolean,
    pairFailed: Boolean,
    onTest: () -> Unit,
    onAdd: () -> Unit,
    onPair: () -> Unit,
) {
    HorizontalDivider(color = border)
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The printer's letter, or a tick once it is added.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(Radius.tile))
                .background(if (added) surfaceInset else textPrimary),
            contentAlignment = Alignment.Center,
        ) {
            // A tick also stands in when no letter exists, which is the case for a printer that
            // was already set up when first scanned.
            if (added || letter == null) {
                Icon(Icons.Default.Check, contentDescription = null, tint = textTertiary, modifier = Modifier.size(18.dp))
            } else {
                Text(letter, color = Color.White, fontSize = FontSize.emphasis, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the remaining width, so the action buttons keep their
        // size and long names are cut with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = printer.name,
                color = if (added) textSecondary else textPrimary,
                fontSize = FontSize.emphasis, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 2.dp)) {
                Icon(
                    channelIcon(printer.channel), contentDescription = null,
                    tint = textTertiary, modifier = Modifier.size(13.dp),
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    subtitle(printer, added), color = textSecondary, fontSize = FontSize.caption,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // Outcome of the last pairing or test attempt on this row.
            val caption = when {
                // Checked in order: pairing wins over a pairing failure, which wins over a test
                // result. The sent caption names the row's letter, or uses an empty string when
                // the row has none.
                pairing -> stringResource(R.string.printer_find_pair_hint)
                pairFailed -> stringResource(R.string.printer_find_pair_failed)
                tested == true -> stringResource(R.string.printer_find_test_sent, letter.orEmpty())
                tested == false -> stringResource(R.string.printer_find_test_failed)
                else -> null
            }
            // Failure captions use the error colour; the others use successInk.
            if (caption != null) {
                Text(
                    text = caption,
                    color = if (pairFailed || tested == false) error else successInk,
                    fontSize = FontSize.caption, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // Only one action area shows. An added printer gets the set-up label even if unpaired, a
        // pairing row gets a spinner, an unpaired row gets Pair and add, and only a paired row
        // gets Test and Add.
        when {
            added -> Text(
                stringResource(R.string.printer_find_set_up),
                color = successInk, fontSize = FontSize.body, fontWeight = FontWeight.SemiBold,
            )
            pairing -> CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = textPrimary, strokeWidth = 2.dp,
            )
            !printer.paired -> InkButton(stringResource(R.string.printer_find_pair_add), onPair)
            else -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The built-in printer gets no test button.
                if (printer.channel != PrinterScanner.Channel.BUILT_IN) {
                    // The spinner sits in a box about the size of the Test button, so the Add
                    // button does not shift while the test runs.
                    if (testing) {
                        Box(Modifier.size(width = 64.dp, height = 36.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = textPrimary, strokeWidth = 2.dp)
                        }
                    } else {
                        OutlinedButton(
                            onClick = onTest,
                            shape = RoundedCornerShape(Radius.tile),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                        ) { Text(stringResource(R.string.printer_find_test), color = textPrimary) }
                    }
                }
                InkButton(stringResource(R.string.printer_find_add), onAdd)
            }
        }
    }
}

/** Wi-Fi printers whose model is unknown get no suggested name. */
internal fun suggestedName(p: PrinterScanner.Found) =
    if (p.channel == PrinterScanner.Channel.WIFI && !p.modelKnown) "" else p.name

/**
 * Builds the line under the name by joining parts with a middle dot: the channel, the address for
 * a Wi-Fi printer of known model, the paper width when known, and one status. A paired Bluetooth
 * printer of known model with 58 mm paper reads as the Bluetooth label, 58 mm and the ready label.
 */
@Composable
private fun subtitle(printer: PrinterScanner.Found, added: Boolean): String {
    val channel = stringResource(
        when (printer.channel) {
            PrinterScanner.Channel.BUILT_IN -> R.string.printer_channel_builtin
            PrinterScanner.Channel.USB -> R.string.printer_channel_usb
            PrinterScanner.Channel.WIFI -> R.string.printer_channel_wifi
            PrinterScanner.Channel.BLUETOOTH -> R.string.printer_channel_bluetooth
        },
    )
    val parts = buildList {
        add(channel)
        // Wi-Fi printers with a known model also show their address.
        if (printer.channel == PrinterScanner.Channel.WIFI && printer.modelKnown) {
            add(printer.address)
        }
        // A null width leaves this part out rather than showing a placeholder.
        printer.paperWidthMm?.let { add("$it mm") }
        add(
            when {
                // The status checks run in order, so an added printer reads as already added even
                // when it is unpaired or its model is unknown.
                added -> stringResource(R.string.printer_find_already_added)
                !printer.paired -> stringResource(R.string.printer_find_not_paired)
                !printer.modelKnown -> stringResource(R.string.printer_find_unknown_model)
                else -> stringResource(R.string.printer_find_ready)
            },
        )
    }
    return parts.joinToString(" · ")
}

/**
 * Matches the channel labels in subtitle. The when covers every Channel value with no else branch,
 * so a new channel will not compile until it gets an icon.
 */
private fun channelIcon(channel: PrinterScanner.Channel) = when (channel) {
    PrinterScanner.Channel.BUILT_IN -> Icons.Default.Print
    PrinterScanner.Channel.USB -> Icons.Default.Usb
    PrinterScanner.Channel.WIFI -> Icons.Default.Wifi
    PrinterScanner.Channel.BLUETOOTH -> Icons.Default.Bluetooth
}

/**
 * Header with the search status, one chip per channel, and either a spinner or Search again. The
 * caller sets looking to whether searching is non-empty.
 */
@Composable
private fun SearchHeader(
    looking: Boolean,
    searching: Set<PrinterScanner.Channel>,
    onSearch: () -> Unit,
) {
    Row(modifier = Modifier.padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                stringResource(if (looking) R.string.printer_find_looking else R.string.printer_find_done),
                color = textSecondary,
                fontSize = FontSize.body,
            )
            // One chip per channel; the ones still being searched show a spinner.
            Row(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The chips use a fixed order and always show all four channels, including the
                // built-in one even when the step hides that printer.
                listOf(
                    PrinterScanner.Channel.BUILT_IN to R.string.printer_channel_builtin,
                    PrinterScanner.Channel.USB to R.string.printer_channel_usb,
                    PrinterScanner.Channel.WIFI to R.string.printer_channel_wifi,
                    PrinterScanner.Channel.BLUETOOTH to R.string.printer_channel_bluetooth,
                ).forEach { (channel, nameRes) ->
                    ChannelChip(stringResource(nameRes), channel in searching)
                }
            }
        }
        if (looking) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = textPrimary, strokeWidth = 2.dp)
        } else {
            // Search again goes through startSearch, so on Android 12 and later it asks for the
            // Bluetooth permissions again before rescanning.
            TextButton(onClick = onSearch) { Text(stringResource(R.string.printer_find_search_again), color = textPrimary) }
        }
    }
}

/** One channel: a spinner while it is searched, a tick once it is done. */
@Composable
private fun ChannelChip(name: String, searching: Boolean) {
    // RoundedCornerShape(50) means corners of 50 percent, which gives a pill shape. clip and
    // border share that shape so the outline follows the rounding.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .border(BorderWidthHairline, border, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (searching) {
            CircularProgressIndicator(modifier = Modifier.size(10.dp), color = textTertiary, strokeWidth = 1.5.dp)
        } else {
            Icon(Icons.Default.Check, contentDescription = null, tint = textSecondary, modifier = Modifier.size(12.dp))
        }
        Spacer(Modifier.width(4.dp))
        Text(name, color = textSecondary, fontSize = FontSize.tag)
    }
}

/**
 * Notices for a channel that cannot be searched, with the action that fixes it.
 */
@Composable
private fun ChannelNotice(
    state: PrinterScanner.State,
    onGrant: () -> Unit,
    onBluetoothSettings: () -> Unit,
) {
    // Nothing is shown while Bluetooth is still being searched.
    if (PrinterScanner.Channel.BLUETOOTH in state.searching) return
    // Because of the early return above, the Wi-Fi notice below also waits until Bluetooth is
    // done. OFF opens the system Bluetooth settings and NO_PERMISSION reruns startSearch to ask
    // again. Any other status yields nulls and no Bluetooth notice.
    val (text, action) = when (state.bluetooth) {
        PrinterScanner.BluetoothStatus.OFF -> stringResource(R.string.printer_find_bt_off) to
            (stringResource(R.string.wizard_open_bt_settings) to onBluetoothSettings)
        PrinterScanner.BluetoothStatus.NO_PERMISSION -> stringResource(R.string.printer_find_bt_permission) to
            (stringResource(R.string.wizard_grant_permission) to onGrant)
        else -> null to null
    }
    // Both halves are null together; the check narrows both nullable values so they can be used as
    // non-null.
    if (text != null && action != null) {
        HorizontalDivider(color = border)
        Row(modifier = Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Bluetooth, contentDescription = null, tint = textTertiary, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(10.dp))
            Text(text, color = textSecondary, fontSize = FontSize.body, modifier = Modifier.weight(1f))
            TextButton(onClick = action.second) { Text(action.first, color = textPrimary, fontWeight = FontWeight.SemiBold) }
        }
    }
    // Not on Wi-Fi and no Wi-Fi search running.
    if (!state.onWifi && PrinterScanner.Channel.WIFI !in state.searching) {
        // Shown only when the scanner reports no Wi-Fi connection and is no longer searching
        // Wi-Fi. This notice has no action button.
        HorizontalDivider(color = border)
        Row(modifier = Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Wifi, contentDescription = null, tint = textTertiary, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.printer_find_no_wifi), color = textSecondary, fontSize = FontSize.body)
        }
    }
}

/**
 * Full-width clickable row used for both expanders. The icon switches between expand-more and
 * expand-less with open, and the caller owns and toggles the open flag.
 */
@Composable
private fun ExpandRow(label: String, open: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (open) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = null, tint = textTertiary, modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(14.dp))
        Text(label, color = textSecondary, fontSize = FontSize.body)
    }
}

/**
 * Filled button in the primary text colour with a white label, used for Add and for Pair and add.
 */
@Composable
private fun InkButton(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(Radius.tile),
        colors = ButtonDefaults.buttonColors(containerColor = textPrimary, contentColor = Color.White),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
    ) { Text(label, color = Color.White, fontSize = FontSize.label, fontWeight = FontWeight.SemiBold) }
}

/**
 * Prints a test with the printer's letter and records whether it went through.
 */
private suspend fun testPrinter(
    printer: PrinterScanner.Found,
    letters: Map<String, String>,
    testing: SnapshotStateList<String>,
    tested: SnapshotStateMap<String, Boolean>,
    context: Context,
) {
    // Adding the address first makes the row show its spinner. The finally below removes it
    // whether the send succeeds, fails or is cancelled.
    testing.add(printer.address)
    try {
        // Sending to the printer blocks, so it runs on the IO dispatcher instead of the main
        // thread. The identify slip carries the row's letter.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // An unknown paper width defaults to 80 mm, and a row without a letter sends an empty
            // one. getOrThrow turns a failed Result into an exception, so a failed Result and a
            // thrown error both end in the catch.
            context.escPosPrinter.quickIdentifyPrint(
                printer.address, printer.port, printer.paperWidthMm ?: 80,
                letters[printer.address].orEmpty(),
            ).getOrThrow()
        }
        // Written only after the send returns, so the sent caption appears once the slip has gone
        // out.
        tested[printer.address] = true
    } catch (e: Exception) {
        // Any exception marks the test as failed; the error itself is not kept.
        tested[printer.address] = false
    } finally {
        testing.remove(printer.address)
    }
}

/** Pair, then hand the printer on with what the pairing returned. */
private suspend fun pairing(
    scanner: PrinterScanner,
    printer: PrinterScanner.Found,
    context: Context,
    onPick: (FoundPick) -> Unit,
    onPairing: (String?) -> Unit,
    onPairFailed: (String?) -> Unit,
) {
    // Setting selected puts this row into its pairing state, with the hint caption and a spinner.
    // Clearing pairFailed removes an earlier failure caption from whichever row had it.
    onPairing(printer.address)
    onPairFailed(null)
    // The Star flag is written before pairing starts, so it stays set even when pairing fails.
    if (printer.isStar) context.starPrinterPreferences.setStar(printer.address, true)
    // scanner.pair runs on the IO dispatcher, and its Boolean result decides between the pick and
    // the failure caption.
    val paired = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        scanner.pair(printer.address)
    }
    // Cleared before the outcome is handled, so the spinner ends on success and failure alike.
    onPairing(null)
    // On success the printer is handed on with what the scan found.
    if (paired) {
        onPick(
            FoundPick.Address(
                printer.address,
                printer.port,
                suggestedName(printer),
                printer.paperWidthMm,
            ),
        )
    } else {
        // Only the failed row gets the failure caption. It stays until the next pairing attempt
        // clears it.
        onPairFailed(printer.address)
    }
}
