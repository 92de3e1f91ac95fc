/*
 * Walks a non-printing printer through Bluetooth checks and a search, using one step state that
 * check() moves from Check through a Bluetooth problem step or Searching, to Found, NotFound or
 * Done. check runs when the dialog opens, after the permission request returns, and on "search
 * again", and every run starts again from Check. An address found by the search must print a test
 * slip, recorded in tested, before its "use this" button appears. Choosing a different printer
 * swaps the body for the printer finder, and the picked address replaces this printer through
 * replaceWith.
 */
package `is`.spatula.merchant.feature.settings

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.di.printerFixer
import `is`.spatula.merchant.core.di.starPrinterPreferences
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.printing.BluetoothReadiness
import `is`.spatula.merchant.core.printing.PrinterFixer
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Guided fix for a printer that stopped printing: Bluetooth first, then a search for the printer,
 * where a found address proves itself by printing a slip before it is used. "A different printer"
 * picks another one and saves it in place of this one.
 */
@Composable
fun FixPrinterDialog(printer: PrinterDto, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Remembered per context, so recompositions reuse the same fixer.
    val fixer = remember(context) { context.printerFixer }
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf<FixStep>(FixStep.Check) }
    var choosing by remember { mutableStateOf(false) }
    // The address whose test slip is printing, or null. It is passed as MutableState so testSlip
    // and FoundStepContent share it, and it disables every test button while one slip runs.
    val testing = remember { mutableStateOf<String?>(null) }
    // Result of each address's test slip, keyed by address. Only a true entry makes that address
    // usable.
    val tested = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }

    // Steps are assigned in sequence, so the dialog shows a spinner during the suspending checks
    // and then the outcome.
    suspend fun check() {
        // Still no permission right after asking means the request was refused.
        val asked = step is FixStep.BtPermission
        // Reset to Check first so the spinner shows while bluetoothState suspends.
        step = FixStep.Check
        step = when (fixer.bluetoothState(printer)) {
            BluetoothReadiness.State.OFF -> FixStep.BtOff
            // asked is true only when this run follows a permission request. Still lacking
            // permission then marks the request refused, so the next screen sends the user to
            // system settings.
            BluetoothReadiness.State.NO_PERMISSION -> FixStep.BtPermission(blocked = asked)
            BluetoothReadiness.State.NOT_PAIRED -> FixStep.BtNotPaired
            else -> {
                // Shown while search suspends, then replaced by the step the when below returns.
                step = FixStep.Searching
                when (val found = fixer.search(printer)) {
                    is PrinterFixer.SearchResult.Found -> FixStep.Found(found.addresses)
                    // The printer answered again during the search, so no address needs choosing.
                    PrinterFixer.SearchResult.WorkingAgain -> FixStep.Done
                    PrinterFixer.SearchResult.NotFound -> FixStep.NotFound
                }
            }
        }
    }
    // Keyed on Unit, so the first check runs once when the dialog enters composition.
    LaunchedEffect(Unit) { check() }
    // The granted-or-not result is ignored; check reads the Bluetooth state again instead.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        scope.launch { check() }
    }
    val openBluetoothSettings = { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
    val searchAgain: () -> Unit = { scope.launch { check() } }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.fix_printer_title, printer.name)) },
        text = {
            Column(Modifier.heightIn(max = 520.dp), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // While choosing, the finder replaces the whole body and return@Column skips the
                // step content and its buttons.
                if (choosing) {
                    FindPrintersStep(
                        existingAddresses = emptySet(),
                        builtInAvailable = false,
                        onPick = { pick ->
                            if (pick is FoundPick.Address) scope.launch {
                                // The finder closes and the spinner shows while replaceWith runs.
                                // A pick without a paper width keeps this printer's width.
                                choosing = false
                                step = FixStep.Searching
                                val ok = fixer.replaceWith(
                                    printer, pick.address, pick.port, pick.paperWidthMm ?: printer.paperWidth,
                                    context.starPrinterPreferences.isStar(pick.address),
                                )
                                // A failed replacement falls to NotFound, which offers search
                                // again and a different printer.
                                step = if (ok) FixStep.Done else FixStep.NotFound
                            }
                        },
                        onManual = { choosing = false },
                    )
                    return@Column
                }
                when (val s = step) {
                    // Both steps show the same searching spinner.
                    FixStep.Check, FixStep.Searching -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = primary, strokeWidth = 2.dp)
                        Text("  " + stringResource(R.string.printer_find_looking), color = textSecondary)
                    }
                    FixStep.BtOff -> {
                        Text(stringResource(R.string.printer_find_bt_off), color = textPrimary)
                        Button(onClick = openBluetoothSettings) { Text(stringResource(R.string.wizard_open_bt_settings)) }
                    }
                    is FixStep.BtPermission -> {
                        Text(stringResource(R.string.printer_find_bt_permission), color = textPrimary)
                        // Once the request was refused, only the system settings can grant it.
                        if (s.blocked || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            // The BLUETOOTH_CONNECT and BLUETOOTH_SCAN runtime permissions exist
                            // only from Android 12 (S), so older systems also go to the app's
                            // settings page.
                            Button(onClick = {
                                context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
                            }) { Text(stringResource(R.string.wizard_open_bt_settings)) }
                        } else {
                            // Asks for both Bluetooth permissions together; the launcher's result
                            // reruns check.
                            Button(onClick = {
                                permission.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN))
                            }) { Text(stringResource(R.string.wizard_grant_permission)) }
                        }
                    }
                    FixStep.BtNotPaired -> {
                        Text(stringResource(R.string.fix_printer_not_paired), color = textPrimary)
                        // this is the button's RowScope, which the label needs as its receiver.
                        OutlinedButton(onClick = openBluetoothSettings) { FixBtPairAgainLabel(this) }
                    }
                    FixStep.NotFound -> Text(stringResource(R.string.fix_printer_not_found), color = textPrimary)
                    is FixStep.Found -> {
                        Text(stringResource(R.string.fix_printer_found), color = textSecondary, fontSize = FontSize.body)
                        s.addresses.forEach { address ->
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                                Text(address, color = textPrimary, modifier = Modifier.weight(1f))
                                // A test button stays disabled while any slip, on any address, is
                                // printing.
                                OutlinedButton(
                                    onClick = { scope.launch { testSlip(address, context, testing, fixer, printer, tested) } },
                                    enabled = testing.value == null,
                                ) { FoundStepContent(address, testing) }
                                // An address is offered only after its slip came out.
                                if (tested.value[address] == true) {
                                    // Saves the tested address for this printer, then finishes.
                                    Button(
                                        onClick = { scope.launch { fixer.useAddress(printer, address); step = FixStep.Done } },
                                        colors = ButtonDefaults.buttonColors(containerColor = primary),
                                    ) { FixPrinterUseThisLabel(this) }
                                }
                            }
                        }
                    }
                    FixStep.Done -> Text(stringResource(R.string.fix_printer_done), color = textPrimary)
                }
                // Search again and a different printer are offered only after a finished check
                // that did not fix the printer, and not while checking, searching, done, or
                // waiting on permission.
                if (step is FixStep.BtNotPaired || step is FixStep.NotFound || step is FixStep.Found || step is FixStep.BtOff) {
                    TextButton(onClick = searchAgain) { FixPrinterSearchAgainLabel(this) }
                    TextButton(onClick = { choosing = true }) { FixPrinterDifferentLabel(this) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { PrintersPopupDoneLabel(this) } },
    )
}
