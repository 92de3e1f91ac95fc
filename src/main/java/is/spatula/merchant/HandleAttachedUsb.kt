package `is`.spatula.merchant

import androidx.compose.runtime.State
import `is`.spatula.merchant.feature.main.MainViewModel

/**
 * Hands the address of an attached USB device to the view model. The
 * pending address is cleared either way; it is only passed on when paired.
 */
internal suspend fun MainActivity.handleAttachedUsb(
    mainViewModel: MainViewModel,
    attachedUsb: State<String?>,
) {
    val address = attachedUsb.value ?: return
    // Cleared before the pairing check, so an address seen while unpaired is dropped, not replayed
    // later.
    usbAttachedAddress.value = null
    if (!deviceAuth.isPaired) return
    mainViewModel.onUsbPrinterAttached(address)
}
