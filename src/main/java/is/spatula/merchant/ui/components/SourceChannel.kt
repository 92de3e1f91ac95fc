package `is`.spatula.merchant.ui.components

import androidx.compose.ui.graphics.Color
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.*
import java.util.Locale

/**
 * The channel an order came in through: the wire values that map to it, its display label,
 * its brand colors and its logo tile.
 */
internal enum class SourceChannel(
    val wire: Set<String>,
    val label: String,
    val brand: Color,
    val onBrand: Color,
    val logoRes: Int?,
) {
    UBER_EATS(setOf("ubereats", "uber_eats", "uber"), "Uber Eats", providerUberEats, primary, R.drawable.ic_provider_ubereats),
    DOORDASH(setOf("doordash", "door_dash"), "DoorDash", providerDoorDash, Color.White, R.drawable.ic_provider_doordash),
    DIRECT(emptySet(), "", providerDirect, Color.White, null);

    val isMarketplace: Boolean get() = this != DIRECT

    /** Whether the logo covers the whole tile rather than sitting inside it. */
    val logoFillsTile: Boolean get() = this == UBER_EATS

    companion object {
        fun from(source: String?): SourceChannel {
            // Lowercasing with Locale.ROOT keeps matching independent of the device locale. For
            // example, "UBER" still becomes "uber" under a Turkish locale.
            val raw = source?.lowercase(Locale.ROOT)?.trim().orEmpty()
            if (raw.isEmpty()) return DIRECT
            // Unrecognized values fall back to DIRECT, as do null and blank input, so every order
            // gets a channel.
            return entries.firstOrNull { it != DIRECT && raw in it.wire } ?: DIRECT
        }
    }
}
