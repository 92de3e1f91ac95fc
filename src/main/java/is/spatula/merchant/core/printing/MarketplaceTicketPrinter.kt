package `is`.spatula.merchant.core.printing

import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.models.MarketplaceOrderDto
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.network.safeApiCallSimple
import `is`.spatula.merchant.core.preferences.AutoPrintDedupStore
import `is`.spatula.merchant.ui.components.SourceChannel
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Prentar markaðstorgs-miða og passar með [AutoPrintDedupStore] að hver miði prentist bara
 * einu sinni.
 */
@Singleton
class MarketplaceTicketPrinter @Inject constructor(
    private val api: ApiService,
    private val escPosPrinter: EscPosPrinter,
    private val autoPrintDedup: AutoPrintDedupStore,
) {

    /**
     * Prentar nýja pöntun einu sinni. Skilar `true` ef miðinn var þegar prentaður.
     */
    suspend fun printOnce(order: MarketplaceOrderDto): Boolean {
        // claim returns false when the key is already taken, and that case counts as printed. The
        // claim happens before printing, so the ticket stays claimed even if printing then fails.
        if (!autoPrintDedup.claim(dedupKey(order.id))) return true
        return printToAutoPrinters(order, updated = false)
    }

    /**
     * Skilar `true` ef pöntuninni var breytt eftir að miðinn hennar var prentaður.
     */
    fun needsUpdatedTicket(order: MarketplaceOrderDto): Boolean {
        val editedAt = order.editedAt ?: return false
        // A missing or unparseable edited_at counts as no edit.
        val editedInstant = runCatching { Instant.parse(editedAt) }.getOrNull() ?: return false
        val claimedAt = autoPrintDedup.claimedAt(dedupKey(order.id)) ?: return false
        // An edit made before or in the same millisecond as the claim does not count as newer.
        return editedInstant.toEpochMilli() > claimedAt
    }

    /**
     * Prentar uppfærðan miða einu sinni fyrir hvert `edited_at`.
     *
     * Skilar `null` ef ekkert `edited_at` er til eða ef uppfærslan hefur þegar verið prentuð.
     */
    suspend fun printUpdateOnce(order: MarketplaceOrderDto): Boolean? {
        val editedAt = order.editedAt?.takeIf { it.isNotBlank() } ?: return null
        // The key holds the raw edited_at string, so each distinct edit prints once. The "E" keys
        // never clash with the "T" ticket key.
        if (!autoPrintDedup.claim("mp:${order.id}:E:$editedAt")) return null
        return printToAutoPrinters(order, updated = true)
    }

    /**
     * Prentar á alla virka auto-print prentara. Skilar `false` ef einhver prentun mistókst.
     */
    private suspend fun printToAutoPrinters(order: MarketplaceOrderDto, updated: Boolean): Boolean {
        // If the printer fetch fails or no printer qualifies, the list is empty and the method
        // returns true.
        val printers = safeApiCallSimple { api.getPrinters() }.data
            ?.filter { it.autoPrint && it.isActive }
            .orEmpty()
        var allSucceeded = true
        for (printer in printers) {
            // A thrown exception counts as a failed print like a failed Result, and the loop still
            // tries the remaining printers.
            val ok = runCatching {
                escPosPrinter.printMarketplaceTicket(printer, order, labelFor(order), updated = updated)
                    .isSuccess
            }.getOrDefault(false)
            if (!ok) allSucceeded = false
        }
        return allSucceeded
    }

    /**
     * Handvirk endurprentun, óháð dedup: prentar á sjálfgefinn virkan prentara, annars á fyrsta
     * virka prentarann. Skilar niðurstöðunni og nafni prentarans.
     */
    suspend fun reprint(order: MarketplaceOrderDto): Pair<Result<Unit>, String?> {
        val printers = safeApiCallSimple { api.getPrinters() }.data.orEmpty()
        val printer = printers.firstOrNull { it.isDefault && it.isActive }
            ?: printers.firstOrNull { it.isActive }
            ?: return Result.failure<Unit>(IllegalStateException("NO_PRINTER")) to null
        val result = runCatching {
            escPosPrinter.printMarketplaceTicket(printer, order, labelFor(order))
        }.fold({ it }, { Result.failure(it) })
        return result to printer.name
    }

    private fun labelFor(order: MarketplaceOrderDto): String =
        SourceChannel.from(order.provider).label

    private fun dedupKey(orderId: String) = "mp:$orderId:T"
}
