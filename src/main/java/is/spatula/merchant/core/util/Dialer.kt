package `is`.spatula.merchant.core.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import `is`.spatula.merchant.R

/**
 * Opens the device dialer for [phone] (no CALL permission — just ACTION_DIAL).
 * Blank numbers are ignored; if no app handles the intent, the number is copied
 * to the clipboard and a toast is shown.
 */
fun Context.dialPhoneNumber(phone: String?) {
    // Null and whitespace-only input both become empty and are ignored.
    val number = phone?.trim().orEmpty()
    if (number.isEmpty()) return
    try {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    } catch (e: Exception) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(ClipData.newPlainText(number, number))
        Toast.makeText(this, R.string.dial_no_app_number_copied, Toast.LENGTH_LONG).show()
    }
}
