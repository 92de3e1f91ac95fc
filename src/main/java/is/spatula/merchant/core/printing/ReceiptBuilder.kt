package `is`.spatula.merchant.core.printing

import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.network.models.EodReportDto
import `is`.spatula.merchant.core.network.models.MarketplaceOrderDto
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.OrderItemDto
import `is`.spatula.merchant.core.network.models.OrderItemModifierDto
import `is`.spatula.merchant.core.preferences.EodPrintConfig
import `is`.spatula.merchant.core.printing.receipt.EscPosDoc
import java.io.ByteArrayOutputStream
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Builds ESC/POS byte streams for thermal receipt printers. All receipts ship
 * as raw bytes.
 *
 * Commands used:
 *  - ESC @           initialize / reset
 *  - ESC a n         alignment (0 left, 1 centre)
 *  - ESC E n         bold on / off
 *  - ESC t n         character code table
 *  - GS ! n          character size
 *  - ESC d n         feed n lines
 *  - LF              line feed
 *  - GS V B n        cut
 */
object ReceiptBuilder {

    private const val LF: Int = 0x0A
    private const val ALIGN_LEFT: Int = 0x00
    private const val ALIGN_CENTER: Int = 0x01

    private const val SIZE_NORMAL: Byte = 0x00
    private const val SIZE_DOUBLE_HEIGHT: Byte = 0x01
    private const val SIZE_DOUBLE: Byte = 0x11

    private val INIT = byteArrayOf(0x1B, 0x40)

    // ESC t 16: character code table 16 (WPC1252), so Latin-1 text prints as written.
    private val CODEPAGE_CP1252 = byteArrayOf(0x1B, 0x74, 16)

    // When true, sanitize() transliterates accented characters instead of
    // passing Latin-1 through. Set per build call and reset afterwards.
    private var transliterateMode: Boolean = false
    // GS V B 0: feed to the cutter and cut, as BitmapToEscPos ends its jobs.
    private val CUT = byteArrayOf(0x1D, 0x56, 0x42, 0x00)

    fun buildEodReceipt(
        report: EodReportDto,
        storeName: String,
        paperWidthMm: Int,
        storeLocale: StoreLocale = StoreLocale.default,
        strings: ReceiptStrings = ReceiptStrings(),
        sunmiMode: Boolean = false,
        config: EodPrintConfig = EodPrintConfig(),
    ): ByteArray {
        val width = columnsFor(paperWidthMm)
        val out = ByteArrayOutputStream()
        transliterateMode = sunmiMode

        try {
            // Order: init printer, select codepage (non-Sunmi only), write
            // header/body/footer, then reset transliteration in `finally`.
            out.write(INIT)
            if (!sunmiMode &&
                storeLocale.locale.language.isNotEmpty()
            ) {
                out.write(CODEPAGE_CP1252)
            }

            // Header
            out.write(align(ALIGN_CENTER))
            out.write(textSize(SIZE_DOUBLE))
            out.write(bold(true))
            writeLine(out, strings.endOfDay, width)
            out.write(bold(false))
            out.write(textSize(SIZE_NORMAL))
            out.write(LF)
            writeLine(out, storeName, width)
            if (report.date.isNotBlank()) {
                writeLine(out, report.date, width)
            }
            out.write(align(ALIGN_LEFT))
            writeDivider(out, width)

            // Summary section
            if (config.summary) {
                writeLine(out, strings.summary, width)
                writeLabelValue(out, strings.totalOrders, report.summary.totalOrders.toString(), width)
                writeLabelValue(out, strings.completed, report.summary.completedOrders.toString(), width)
                if (report.summary.cancelledOrders > 0) {
                    writeLabelValue(out, strings.cancelled, report.summary.cancelledOrders.toString(), width)
                }
                writeDivider(out, width)
            }

            // Revenue section
            if (config.revenue) {
                writeLine(out, strings.revenue, width)
                writeLabelValue(out, strings.subtotal.trimEnd(':'), money(report.revenue.subtotal, storeLocale), width)

                // Tax breakdown
                if (report.revenue.taxBreakdown.size > 1) {
                    for (tax in report.revenue.taxBreakdown) {
                        if (tax.totalTax > 0) {
                            writeLabelValue(out, "${strings.tax.trimEnd(':')} ${tax.rateLabel}", money(tax.totalTax, storeLocale), width)
                        }
                    }
                } else if (report.revenue.tax > 0) {
                    val taxLabel = if (report.revenue.taxBreakdown.size == 1) {
                        "${strings.tax.trimEnd(':')} ${report.revenue.taxBreakdown[0].rateLabel}"
                    } else {
                        strings.tax.trimEnd(':')
                    }
                    writeLabelValue(out, taxLabel, money(report.revenue.tax, storeLocale), width)
                }

                if (report.revenue.deliveryFees > 0) {
                    writeLabelValue(out, strings.delivery.trimEnd(':'), money(report.revenue.deliveryFees, storeLocale), width)
                }
                if (report.revenue.tips > 0) {
                    writeLabelValue(out, strings.tips, money(report.revenue.tips, storeLocale), width)
                }
                if (report.revenue.discounts > 0) {
                    val discountStr = "-${money(report.revenue.discounts, storeLocale)}"
                    writeLabelValue(out, strings.discounts, discountStr, width)
                }

                out.write(bold(true))
                out.write(textSize(SIZE_DOUBLE_HEIGHT))
                writeLabelValue(out, strings.total.trimEnd(':').uppercase(), money(report.revenue.netTotal, storeLocale), width)
                out.write(textSize(SIZE_NORMAL))
                out.write(bold(false))
                writeDivider(out, width)
            }

            // Payment breakdown
            if (config.payment && report.paymentBreakdown.isNotEmpty()) {
                writeLine(out, strings.paymentSection, width)
                for ((method, breakdown) in report.paymentBreakdown.entries.filter { it.value.total > 0 || it.value.count > 0 }.sortedByDescending { it.value.total }) {
                    val label = when (method.lowercase()) {
                        "stripe" -> strings.online
                        "card" -> strings.card
                        "cash" -> strings.cash
                        else -> method.replaceFirstChar { it.titlecase() }
                    }
                    val countStr = "(${breakdown.count})"
                    writeLabelValue(out, "$label $countStr", money(breakdown.total, storeLocale), width)
                }
                writeDivider(out, width)
            }

            // Order types breakdown
            if (config.orderTypes && report.orderTypeBreakdown.isNotEmpty()) {
                writeLine(out, strings.orderTypes, width)
                for ((type, breakdown) in report.orderTypeBreakdown.entries.filter { it.value.total > 0 || it.value.count > 0 }.sortedByDescending { it.value.total }) {
                    val label = when (type.lowercase()) {
                        "pickup" -> strings.pickup
                        "delivery" -> strings.deliveryType
                        "dinein", "dine_in" -> strings.dineIn
                        else -> type.replaceFirstChar { it.titlecase() }
                    }
                    writeLabelValue(out, "$label (${breakdown.count})", money(breakdown.total, storeLocale), width)
                }
                writeDivider(out, width)
            }

            // Top sellers
            if (config.topSellers && report.topSellingItems.isNotEmpty()) {
                writeLine(out, strings.topSellers, width)
                for (product in report.topSellingItems.take(5)) {
                    writeLabelValue(out, "${product.quantity}x ${product.name}", money(product.revenue, storeLocale), width)
                }
                writeDivider(out, width)
            }

            // Busiest hour
            val busyHour = report.busiestHour
            if (busyHour != null && config.busiestHour && busyHour.count > 0) {
                writeLine(out, strings.busiestHour, width)
                val from = "%02d:00".format(busyHour.hour)
                val to = "%02d:00".format((busyHour.hour + 1) % 24)
                val time = "$from - $to"
                val count = "${busyHour.count} ${strings.totalOrders.lowercase()}"
                writeLabelValue(out, time, count, width)
                writeDivider(out, width)
            }

            // Footer
            out.write(align(ALIGN_CENTER))
            out.write(LF)
            val now = Instant.now().toString()
            val timeStr = formatTimestamp(now, storeLocale.timezone)
            writeLine(out, "${strings.printed} $timeStr", width)
            out.write(align(ALIGN_LEFT))

            out.write(feed(4))
            out.write(CUT)

            return out.toByteArray()
        } finally {
            // Always reset, even if writing throws, so later builds don't
            // inherit transliteration.
            transliterateMode = false
        }
    }

    /**
     * ESC/POS command selecting [alignment] (ESC a n).
     */
    private fun align(alignment: Int): ByteArray =
        byteArrayOf(0x1B, 0x61, alignment.toByte())

    private fun textSize(size: Byte): ByteArray =
        byteArrayOf(0x1D, 0x21, size)

    private fun bold(on: Boolean): ByteArray =
        byteArrayOf(0x1B, 0x45, if (on) 1 else 0)

    private fun feed(lines: Int): ByteArray =
        byteArrayOf(0x1B, 0x64, lines.toByte())

    /**
     * One-copy-per-item kitchen ticket. Each ticket shows the product
     * name, a list of modifiers, recipe ingredients and notes. Each
     * ticket ends with a feed and the cut command.
     *
     * When [storeName] is provided a branded header band is rendered
     * above each ticket.
     */
    fun buildPrepDockets(
        order: OrderDto,
        paperWidthMm: Int,
        storeLocale: StoreLocale = StoreLocale.default,
        strings: ReceiptStrings = ReceiptStrings(),
        sunmiMode: Boolean = false,
        ingredientsByName: Map<String, List<String>> = emptyMap(),
        storeName: String = "",
        hideSizes: Boolean = false,
    ): ByteArray {
        val width = columnsFor(paperWidthMm)
        val out = ByteArrayOutputStream()
        transliterateMode = sunmiMode
        try {

        // Group items by deal group. Items in a deal group are printed as
        // one ticket; non-deal items print individually.
        val dealGroups = LinkedHashMap<String, MutableList<OrderItemDto>>()
        val individualItems = mutableListOf<OrderItemDto>()
        for (item in order.items) {
            val gid = item.dealGroupId
            if (gid != null) {
                dealGroups.getOrPut(gid) { mutableListOf() }.add(item)
            } else {
                individualItems.add(item)
            }
        }

        val totalTickets = individualItems.sumOf { it.quantity.coerceAtLeast(1) } + dealGroups.size
        var ticketNumber = 0

        fun writeTicketHeader() {
            out.write(INIT)
            if (!sunmiMode && storeLocale.locale.language.isNotEmpty()) {
                out.write(CODEPAGE_CP1252)
            }
            out.write(align(ALIGN_CENTER))
            // Store name band — bold, double-size, framed by '=' rules.
            if (storeName.isNotBlank()) {
                val border = "=".repeat(width)
                out.write(border.toByteArray(Charsets.ISO_8859_1))
                out.write(LF)
                out.write(textSize(SIZE_DOUBLE))
                out.write(bold(true))
                writeLine(out, storeName, width / 2)
                out.write(bold(false))
                out.write(textSize(SIZE_NORMAL))
                out.write(border.toByteArray(Charsets.ISO_8859_1))
                out.write(LF)
            }

            out.write(textSize(SIZE_DOUBLE_HEIGHT))
            out.write(bold(true))
            writeLine(out, "${strings.prepTicket}  $ticketNumber/$totalTickets", width)
            val codeSuffix = order.shortCode?.takeIf { it.isNotBlank() }?.let { "  [$it]" } ?: ""
            writeLine(out, "${strings.orderNumber}${order.orderNumber}$codeSuffix", width)
            out.write(bold(false))
            writeLine(out, order.orderType.uppercase(), width)
            if (order.customerName.isNotBlank()) {
                writeLine(out, order.customerName, width)
            }
            order.scheduledFor?.takeIf { it.isNotBlank() }?.let { raw ->
                writeLine(out, strings.scheduledFor, width)
                writeLine(out, formatScheduledFor(raw, storeLocale.timezone), width)
            }
            out.write(textSize(SIZE_NORMAL))
            out.write(align(ALIGN_LEFT))
            writeDivider(out, width)
        }

        for (item in individualItems) {
            val copies = item.quantity.coerceAtLeast(1)
            repeat(copies) {
                ticketNumber++
                writeTicketHeader()
                val key = item.productName.trim().lowercase()
                val ingredients = ingredientsByName[key] ?: emptyList()
                writePrepItem(out, item, width, strings, ingredients, hideSizes)
                out.write(feed(4))
                out.write(CUT)
            }
        }

        // Meal-deal tickets: one ticket per group, all slot items + meal deal price.
        for (groupItems in dealGroups.values) {
            ticketNumber++
            writeTicketHeader()

            // Meal deal header with combined price
            val dealTotal = groupItems.sumOf { it.totalPrice }
            val dealPrice = money(dealTotal, storeLocale)
            out.write(align(ALIGN_CENTER))
            out.write(bold(true))
            out.write(textSize(SIZE_DOUBLE_HEIGHT))
            writeLine(out, "MEAL DEAL", width)
            out.write(textSize(SIZE_NORMAL))
            writeLine(out, dealPrice, width)
            out.write(bold(false))
            out.write(align(ALIGN_LEFT))
            writeDivider(out, width)

            // Each slot item with its modifiers
            groupItems.forEachIndexed { idx, item ->
                if (idx > 0) writeDivider(out, width)
                val key = item.productName.trim().lowercase()
                val ingredients = ingredientsByName[key] ?: emptyList()
                writePrepItem(out, item, width, strings, ingredients, hideSizes)

                // Show additional price beyond the meal deal price (extra/choice costs)
                val itemExtra = item.totalPrice - item.unitPrice
                if (itemExtra > 0) {
                    writeLine(out, "+ ${money(itemExtra, storeLocale)} extras", width)
                }
            }

            out.write(feed(4))
            out.write(CUT)
        }


            return out.toByteArray()
        } finally {
            transliterateMode = false
        }
    }

    private fun writePrepItem(
        out: ByteArrayOutputStream,
        item: OrderItemDto,
        width: Int,
        strings: ReceiptStrings,
        ingredients: List<String> = emptyList(),
        hideSizes: Boolean = false,
    ) {
        out.write(bold(true))
        out.write(textSize(SIZE_DOUBLE))
        writeLine(out, item.productName, width / 2)
        out.write(textSize(SIZE_NORMAL))
        out.write(bold(false))
        out.write(textSize(SIZE_DOUBLE_HEIGHT))

        // Size + half/half belong with the "customer picked this" cluster
        // that prints right under the product name. Free mods (price 0)
        // are rolled into [clusterSection] below; the rest print in their
        // own section.
        val freeMods = mutableListOf<OrderItemModifierDto>()
        val pricedMods = mutableListOf<OrderItemModifierDto>()
        for (m in item.modifiers) {
            val label = labelOf(m)?.trim()?.lowercase() ?: ""
            val isFree = m.price == 0 && label.isNotEmpty() && !label.startsWith("no ")
            if (isFree) freeMods.add(m) else pricedMods.add(m)
        }

        // Strip the item's removed ingredients from the recipe list so
        // staff see only what's actually going in.
        val removedLowercase = item.removedIngredients
            .map { it.name.trim() }
            .filter { it.isNotEmpty() }
            .map { it.lowercase() }
            .toSet()
        val visibleIngredients = ingredients.filter { it.trim().lowercase() !in removedLowercase }

        val clusterSection: () -> Unit = {
            if (!hideSizes && !item.variantName.isNullOrBlank()) {
                writeLine(out, "  - ${item.variantName}", width)
            }
            val hasLeft = !item.halfLeftProductName.isNullOrBlank()
            val hasRight = !item.halfRightProductName.isNullOrBlank()
            if (hasLeft || hasRight) {
                val leftName = item.halfLeftProductName?.takeIf { it.isNotBlank() } ?: "?"
                val rightName = item.halfRightProductName?.takeIf { it.isNotBlank() } ?: "?"
                writeLine(out, "  1/2 $leftName / $rightName", width)
            }
            for (mod in freeMods) writeMod(out, width, mod)
        }

        val recipeSection: (() -> Unit)? =
            if (visibleIngredients.isNotEmpty()) {
                {
                    for (name in visibleIngredients) writeLine(out, "  $name", width)
                }
            } else {
                null
            }

        val modifiersSection: (() -> Unit)? =
            if (pricedMods.isNotEmpty()) {
                {
                    for (mod in pricedMods) writeMod(out, width, mod)
                }
            } else {
                null
            }

        // Without a recipe to strip them from, removed ingredients are
        // listed explicitly so the kitchen knows to leave them off.
        val noIngredientsSection: (() -> Unit)? =
            if (ingredients.isEmpty() && item.removedIngredients.isNotEmpty()) {
                {
                    for (removed in item.removedIngredients) {
                        if (removed.name.isNotBlank()) {
                            writeLine(out, "  ${strings.noIngredient} ${removed.name}", width)
                        }
                    }
                }
            } else {
                null
            }

        val notesSection: (() -> Unit)? =
            if (!item.notes.isNullOrBlank()) {
                {
                    out.write(bold(true))
                    writeLine(out, "  * ${item.notes}", width)
                    out.write(bold(false))
                }
            } else {
                null
            }

        val sections = listOfNotNull(
            clusterSection.takeIf {
                // Only emit when at least one row will fire, so we don't
                // print a stray separator block for items with no cluster.
                (!hideSizes && !item.variantName.isNullOrBlank()) ||
                !item.halfLeftProductName.isNullOrBlank() ||
                !item.halfRightProductName.isNullOrBlank() ||
                freeMods.isNotEmpty()
            },
            recipeSection,
            modifiersSection,
            noIngredientsSection,
            notesSection,
        )
        sections.forEachIndexed { idx, fn ->
            if (idx > 0) out.write(LF)
            fn()
        }
        out.write(textSize(SIZE_NORMAL))
    }

    /**
     * Pick a displayable label from an order-item modifier: `modifierName`,
     * then `name`, then `value`. Returns null when all are blank so the
     * caller skips the line.
     */
    private fun labelOf(modifier: OrderItemModifierDto): String? =
        modifier.modifierName?.takeIf { it.isNotBlank() }
            ?: modifier.name?.takeIf { it.isNotBlank() }
            ?: modifier.value?.takeIf { it.isNotBlank() }

    private fun writeMod(out: ByteArrayOutputStream, width: Int, mod: OrderItemModifierDto) {
        val prefix = "  + "
        val label = labelOf(mod) ?: return
        // Modifiers are rendered bold so the eye picks them up in a
        // dense ticket.
        out.write(bold(true))
        writeLine(out, "$prefix$label", width)
        out.write(bold(false))
    }

    /**
     * Full customer-facing receipt with grouped sections and an
     * order-type label in the header.
     */
    fun buildReceipt(
        order: OrderDto,
        paperWidthMm: Int,
        storeLocale: StoreLocale,
        strings: ReceiptStrings,
        storeName: String,
    ): ByteArray {
        val width = columnsFor(paperWidthMm)
        val out = ByteArrayOutputStream()

        out.write(INIT)
        if (storeLocale.locale.language.isNotEmpty()) {
            out.write(CODEPAGE_CP1252)
        }

        // Centered header
        out.write(align(ALIGN_CENTER))
        if (storeName.isNotBlank()) {
            out.write(bold(true))
            out.write(textSize(SIZE_DOUBLE))
            writeLine(out, storeName, width / 2)
            out.write(textSize(SIZE_NORMAL))
            out.write(bold(false))
        }

        out.write(bold(true))
        writeLine(out, orderTypeReceiptLabel(order.orderType, strings), width)
        out.write(bold(false))
        out.write(align(ALIGN_LEFT))
        out.write(LF)

        writeLabelValue(out, strings.orderNumberLabel, "#${order.orderNumber}", width)
        if (order.createdAt.isNotBlank()) {
            writeLabelValue(out, strings.placed, formatTimestamp(order.createdAt, storeLocale.timezone), width)
        }
        if (order.customerName.isNotBlank()) {
            writeLabelValue(out, strings.customer, order.customerName, width)
        }
        if (!order.customerPhone.isNullOrBlank()) {
            writeLabelValue(out, strings.phone, order.customerPhone, width)
        }

        writeDivider(out, width)

        for (item in order.items) {
            writeReceiptItem(out, item, width, storeLocale, strings)
        }

        writeDivider(out, width)
        writeLabelValue(out, strings.subtotal, money(order.subtotal, storeLocale), width)
        if (order.discount != 0) {
            writeLabelValue(out, strings.discount, "-${money(order.discount, storeLocale)}", width)
        }
        if (order.deliveryFee != 0) {
            writeLabelValue(out, strings.delivery, money(order.deliveryFee, storeLocale), width)
        }
        if (order.tax != 0) {
            writeLabelValue(out, strings.tax, money(order.tax, storeLocale), width)
        }
        if (order.tip != 0) {
            writeLabelValue(out, strings.tip, money(order.tip, storeLocale), width)
        }
        out.write(bold(true))
        out.write(textSize(SIZE_DOUBLE_HEIGHT))
        writeLabelValue(out, strings.total, money(order.total, storeLocale), width)
        out.write(textSize(SIZE_NORMAL))
        out.write(bold(false))

        val paid = order.paymentStatus?.lowercase() in setOf("paid", "completed", "succeeded")
        out.write(LF)
        out.write(align(ALIGN_CENTER))
        out.write(bold(true))
        writeLine(out, if (paid) strings.paid else strings.notPaid, width)
        out.write(bold(false))
        out.write(LF)
        writeLine(out, strings.thankYou, width)
        out.write(align(ALIGN_LEFT))

        out.write(feed(3))
        out.write(CUT)
        return out.toByteArray()
    }

    /**
     * Ticket for an order that came in through a delivery marketplace.
     * Shows the provider, order type, ready-by time, items and the
     * subtotal in a bold, kitchen-friendly layout.
     */
    fun buildMarketplaceTicket(
        order: MarketplaceOrderDto,
        providerLabel: String,
        paperWidthMm: Int,
        storeLocale: StoreLocale = StoreLocale.default,
        strings: ReceiptStrings = ReceiptStrings(),
        sunmiMode: Boolean = false,
        updated: Boolean = false,
    ): ByteArray {
        val width = columnsFor(paperWidthMm)
        val out = ByteArrayOutputStream()
        transliterateMode = sunmiMode
        try {
        out.write(INIT)
        if (!sunmiMode && storeLocale.locale.language.isNotEmpty()) {
            out.write(CODEPAGE_CP1252)
        }

        // Optional "UPDATED ORDER" banner above the header when this print
        // is a re-print of a changed order.
        if (updated) {
            out.write(align(ALIGN_CENTER))
            out.write(bold(true))
            writeLine(out, strings.updatedOrder, width)
            out.write(bold(false))
        }

        // Provider header — big, bold, centered.
        out.write(align(ALIGN_CENTER))
        out.write("=".repeat(width).toByteArray(Charsets.ISO_8859_1))
        out.write(LF)
        out.write(textSize(SIZE_DOUBLE))
        out.write(bold(true))
        writeLine(out, providerLabel.uppercase(), width / 2)
        if (order.displayId.isNotBlank()) {
            writeLine(out, "#${order.displayId}", width / 2)
        }
        out.write(textSize(SIZE_NORMAL))
        order.storeLabel?.let { writeLine(out, it, width) }
        out.write("=".repeat(width).toByteArray(Charsets.ISO_8859_1))
        out.write(LF)

        // Order type + scheduling status.
        writeLine(out, orderTypeReceiptLabel(order.orderType, strings), width)
        if (order.isScheduledForLater) {
            writeLine(out, "*** ${strings.scheduled} ***", width)
        }

        out.write(bold(false))
        out.write(align(ALIGN_LEFT))
        out.write(LF)

        if (order.placedAt.isNotBlank()) {
            writeLabelValue(out, strings.placed, formatTimestamp(order.placedAt, storeLocale.timezone), width)
        }
        // Ready-by row, shown only when the time parses.
        order.estimatedReadyAt?.takeIf { it.isNotBlank() }?.let {
            val pretty = formatClock(it, storeLocale.timezone)
            if (pretty.isNotBlank()) {
                out.write(bold(true))
                out.write(textSize(SIZE_DOUBLE_HEIGHT))
                writeLabelValue(out, strings.readyBy, pretty, width)
                out.write(textSize(SIZE_NORMAL))
                out.write(bold(false))
            }
        }

        if (order.customerName.isNotBlank()) {
            writeLabelValue(out, strings.customer, order.customerName, width)
        }

        writeDivider(out, width)

        for (line in order.items) {
            out.write(bold(true))
            writeQtyNameValue(
                out,
                "${line.quantity}x ",
                line.name,
                money(line.totalPrice, storeLocale),
                width,
            )
            out.write(bold(false))
            for (m in line.modifiers) {
                if (m.name.isBlank()) continue
                val qty = if (m.quantity > 1) "${m.quantity}x " else ""
                writeLine(out, "  + $qty${m.name}", width)
            }
            line.specialInstructions?.takeIf { it.isNotBlank() }?.let {
                writeLine(out, "  * $it", width)
            }
            // Allergy notes print in BOLD so they don't get missed.
            line.allergyNotes?.takeIf { it.isNotBlank() }?.let {
                out.write(bold(true))
                writeLine(out, "  ${strings.allergy} $it", width)
                out.write(bold(false))
            }
        }

        writeDivider(out, width)

        // Order-level notes
        order.orderNotes?.takeIf { it.isNotBlank() }?.let {
            out.write(bold(true))
            writeLine(out, strings.notes, width)
            out.write(bold(false))
            writeLine(out, it, width)
            writeDivider(out, width)
        }

        // Cutlery flag — explicit yes/no whenever the order carries it.
        order.includeCutlery?.let {
            out.write(bold(true))
            writeLine(out, if (it) strings.cutleryYes else strings.cutleryNo, width)
            out.write(bold(false))
            writeDivider(out, width)
        }

        out.write(bold(true))
        // Show the subtotal when it's positive, else fall back to the
        // total so callers always see a number.
        val hasSubtotal = (order.subtotal ?: 0) > 0
        writeLabelValue(
            out,
            strings.subtotal,
            money(if (hasSubtotal) order.subtotal else order.total, storeLocale),
            width,
        )

        out.write(LF)
        out.write(align(ALIGN_CENTER))
        writeLine(out, "*** ${strings.paidVia} ${providerLabel.uppercase()} ***", width)
        out.write(bold(false))
        out.write(align(ALIGN_LEFT))

        out.write(feed(3))
        out.write(CUT)
        return out.toByteArray()
        } finally {
            transliterateMode = false
        }
    }

    private fun writeReceiptItem(
        out: ByteArrayOutputStream,
        item: OrderItemDto,
        width: Int,
        storeLocale: StoreLocale,
        strings: ReceiptStrings,
    ) {
        writeQtyNameValue(
            out,
            "${item.quantity}x ",
            item.productName,
            money(item.totalPrice, storeLocale),
            width,
        )
        item.variantName?.takeIf { it.isNotBlank() }?.let {
            writeLine(out, "  $it", width)
        }
        val leftName = item.halfLeftProductName?.takeIf { it.isNotBlank() }
        val rightName = item.halfRightProductName?.takeIf { it.isNotBlank() }
        if (leftName != null || rightName != null) {
            writeLine(out, "  1/2 ${leftName ?: "?"} / ${rightName ?: "?"}", width)
        }
        for (modifier in item.modifiers) {
            val label = labelOf(modifier) ?: continue
            if (modifier.price > 0) {
                writeLabelValue(out, "  + $label", money(modifier.price, storeLocale), width)
            } else {
                // Free modifiers (e.g. "No Onions") print by label alone.
                writeLine(out, "  + $label", width)
            }
        }
        for (removed in item.removedIngredients) {
            if (removed.name.isNotBlank()) {
                writeLine(out, "  ${strings.noIngredient} ${removed.name}", width)
            }
        }
        item.notes?.takeIf { it.isNotBlank() }?.let {
            writeLine(out, "  * $it", width)
        }
    }

    /**
     * Upper-cased receipt label for the order type; anything other than
     * delivery or dine-in is labelled as pickup.
     */
    private fun orderTypeReceiptLabel(orderType: String, strings: ReceiptStrings): String =
        when (orderType) {
            "delivery" -> strings.deliveryType
            "dine_in" -> strings.dineIn
            else -> strings.pickup
        }.uppercase()

    /**
     * Short test receipt. Shows paper width, column count and the
     * current time.
     */
    fun buildTestReceipt(
        paperWidthMm: Int,
        storeLocale: StoreLocale = StoreLocale.default,
        strings: ReceiptStrings = ReceiptStrings(),
    ): ByteArray {
        val width = columnsFor(paperWidthMm)
        val out = ByteArrayOutputStream()

        out.write(INIT)
        out.write(align(ALIGN_CENTER))
        out.write(textSize(SIZE_DOUBLE))
        out.write(bold(true))
        writeLine(out, strings.testPrint, width)
        out.write(bold(false))
        out.write(textSize(SIZE_NORMAL))
        out.write(align(ALIGN_LEFT))
        writeDivider(out, width)
        writeLine(out, strings.printerConnectedOk, width)
        writeLabelValue(out, strings.paperWidth, "${paperWidthMm}mm", width)
        writeLabelValue(out, strings.columns, "$width", width)
        writeLabelValue(out, strings.time, formatTimestamp(Instant.now().toString(), storeLocale.timezone), width)
        writeDivider(out, width)
        out.write(align(ALIGN_CENTER))
        writeLine(out, strings.readyToPrint, width)
        out.write(align(ALIGN_LEFT))
        out.write(feed(4))
        out.write(CUT)

        return out.toByteArray()
    }

    /**
     * Confirmation receipt for a LAN printer test. Reports the
     * IP + port so the operator can confirm the bytes were delivered
     * to the right device. When [letter] is non-null we also print a
     * "this printer is" line followed by the letter in a very large
     * size so the operator can tell the printers apart.
     */
    fun buildQuickTestReceipt(
        ipAddress: String,
        port: Int,
        paperWidthMm: Int,
        storeLocale: StoreLocale = StoreLocale.default,
        strings: ReceiptStrings = ReceiptStrings(),
        letter: String? = null,
    ): ByteArray {
        val width = columnsFor(paperWidthMm)
        val out = ByteArrayOutputStream()

        out.write(INIT)

        if (letter != null) {
            // Header band — printer ID letter printed very large.
            out.write(align(ALIGN_CENTER))
            writeLine(out, strings.thisPrinterIs, width)
            out.write(textSize(0x77.toByte()))
            out.write(bold(true))
            writeLine(out, letter, width)
            out.write(bold(false))
            out.write(textSize(SIZE_NORMAL))
            out.write(feed(1))
        }

        out.write(align(ALIGN_CENTER))
        out.write(textSize(SIZE_DOUBLE))
        out.write(bold(true))
        writeLine(out, strings.printerTest, width)
        out.write(bold(false))
        out.write(textSize(SIZE_NORMAL))
        out.write(align(ALIGN_LEFT))
        writeDivider(out, width)
        writeLabelValue(out, strings.ipLabel, ipAddress, width)
        writeLabelValue(out, strings.portLabel, port.toString(), width)
        writeLabelValue(out, strings.time, formatTimestamp(Instant.now().toString(), storeLocale.timezone), width)
        writeDivider(out, width)
        out.write(align(ALIGN_CENTER))
        writeLine(out, strings.connectionOk, width)
        out.write(align(ALIGN_LEFT))
        out.write(feed(4))
        out.write(CUT)

        return out.toByteArray()
    }

    private fun money(cents: Int, storeLocale: StoreLocale): String {
        val negative = cents < 0
        val abs = kotlin.math.abs(cents)
        // Use the locale symbol only when it is plain printable ASCII;
        // otherwise fall back to the ISO code followed by a space.
        val symbol = storeLocale.currency.getSymbol(storeLocale.locale).let { sym ->
            if (sym.any { it.code !in 0x20..0x7E }) {
                "${storeLocale.currency.currencyCode} "
            } else {
                sym
            }
        }
        val pattern = DecimalFormat("#,##0.00").apply {
            decimalFormatSymbols = DecimalFormatSymbols(storeLocale.locale)
        }
        return buildString {
            if (negative) append('-')
            append(symbol)
            append(pattern.format(abs / 100.0))
        }
    }

    private fun writeLine(out: ByteArrayOutputStream, text: String, width: Int) {
        val safe = sanitize(text)
        if (safe.isEmpty()) {
            out.write(LF)
            return
        }
        // Word-wrap long lines across the paper width. sanitize() leaves
        // only single-byte ISO-8859-1 characters, so wrap by length is
        // byte-accurate.
        for (line in wrap(safe, width)) {
            out.write(line.toByteArray(Charsets.ISO_8859_1))
            out.write(LF)
        }
    }

    private fun writeDivider(out: ByteArrayOutputStream, width: Int) {
        out.write("-".repeat(width).toByteArray(Charsets.ISO_8859_1))
        out.write(LF)
    }

    private fun writeLabelValue(out: ByteArrayOutputStream, label: String, value: String, width: Int) {
        val safeLabel = sanitize(label)
        val safeValue = sanitize(value)
        val line = if (safeLabel.length + safeValue.length + 1 <= width) {
            // Pad to push value to the right edge.
            val pad = width - safeLabel.length - safeValue.length
            safeLabel + " ".repeat(pad) + safeValue
        } else if (safeValue.length >= width) {
            // Value alone fills the row: print it truncated, without the label.
            safeValue.take(width)
        } else {
            // Too long — truncate the label so label, space and value fit one row.
            val labelBudget = (width - safeValue.length - 1).coerceAtLeast(0)
            safeLabel.take(labelBudget) + " " + safeValue
        }
        out.write(line.toByteArray(Charsets.ISO_8859_1))
        out.write(LF)
    }

    /**
     * "<qty>" + name + "<right-justified amount>" layout. Splits the row
     * in three columns: qty prefix, name, and price pinned to the right.
     * When the item name is too long to share a row with the price, the
     * first row holds as much of the name as fits plus the price, and the
     * rest of the name wraps onto continuation lines indented to the qty
     * width.
     */
    private fun writeQtyNameValue(
        out: ByteArrayOutputStream,
        qtyPrefix: String,
        name: String,
        value: String,
        width: Int,
    ) {
        val safeQty = sanitize(qtyPrefix)
        val safeName = sanitize(name)
        val safeValue = sanitize(value)
        val nameBudget = (width - safeQty.length - safeValue.length - 1).coerceAtLeast(1)
        if (safeName.length <= nameBudget) {
            // Single-line layout: name takes its natural slot, value padded
            // to the right margin.
            val pad = (width - safeQty.length - safeName.length - safeValue.length).coerceAtLeast(1)
            val line = safeQty + safeName + " ".repeat(pad) + safeValue
            out.write(line.take(width).toByteArray(Charsets.ISO_8859_1))
            out.write(LF)
            return
        }
        // Long name: take as much as fits on the first row next to the
        // price, then wrap the remainder onto continuation rows indented
        // past the qty column.
        val firstChunk = safeName.take(nameBudget)
        val firstPad = (width - safeQty.length - firstChunk.length - safeValue.length).coerceAtLeast(1)
        val firstLine = safeQty + firstChunk + " ".repeat(firstPad) + safeValue
        out.write(firstLine.take(width).toByteArray(Charsets.ISO_8859_1))
        out.write(LF)
        // Continuation lines: indent by qty length, wrap the overflow.
        val indent = " ".repeat(safeQty.length)
        val rest = safeName.substring(nameBudget)
        val restBudget = (width - indent.length).coerceAtLeast(1)
        for (chunk in wrap(rest, restBudget)) {
            val cont = indent + chunk
            out.write(cont.toByteArray(Charsets.ISO_8859_1))
            out.write(LF)
        }
    }

    /** Word-wrap on spaces that HARD-splits words that are themselves
     *  longer than [width], so no line exceeds the paper width. */
    private fun wrap(text: String, width: Int): List<String> {
        if (width <= 0 || text.length <= width) return listOf(text)
        val out = mutableListOf<String>()
        var current = StringBuilder()
        for (word in text.split(" ")) {
            // Word longer than a full line → emit the current line first,
            // then chop the word at the paper width and emit chunk by chunk.
            if (word.length > width) {
                if (current.isNotEmpty()) {
                    out.add(current.toString())
                    current = StringBuilder()
                }
                var rest = word
                while (rest.length > width) {
                    out.add(rest.take(width))
                    rest = rest.substring(width)
                }
                current.append(rest)
                continue
            }
            if (current.isEmpty()) {
                current.append(word)
            } else if (current.length + 1 + word.length <= width) {
                current.append(' ').append(word)
            } else {
                out.add(current.toString())
                current = StringBuilder(word)
            }
        }
        if (current.isNotEmpty()) out.add(current.toString())
        return if (out.isEmpty()) listOf("") else out
    }

    /**
     * Drop or replace characters the printer can't render.
     *
     * In transliterate mode, umlauts and ß are replaced, common accented
     * lowercase letters become their base letter, and anything else
     * outside printable ASCII becomes `?`. Otherwise printable ASCII and
     * Latin-1 (0xA0..0xFF) pass through and everything else becomes `?`.
     * The mode is set by the transliterateMode field which the build
     * functions toggle before writing body bytes.
     */
    private fun sanitize(text: String): String {
        val out = StringBuilder()
        for (ch in text) {
            if (transliterateMode) {
                when (ch) {
                    'Ä', 'Ö', 'Ü', 'ä', 'ö', 'ü' -> out.append(EscPosDoc.toAscii(ch.toString()))
                    'ß' -> out.append("ss")
                    'à', 'á', 'â' -> out.append('a')
                    'ç' -> out.append('c')
                    'è', 'é', 'ê', 'ë' -> out.append('e')
                    'ì', 'í', 'î', 'ï' -> out.append('i')
                    'ñ' -> out.append('n')
                    'ò', 'ó', 'ô' -> out.append('o')
                    'ù', 'ú', 'û' -> out.append('u')
                    else -> out.append(
                        if (ch.code in 0x20..0x7E) ch else '?'
                    )
                }
            } else {
                // Printable ASCII and Latin-1 pass through unchanged.
                val rendersAsLatin1 = ch.code in 0xA0..0xFF
                val safe = ch.code in 0x20..0x7E || rendersAsLatin1
                out.append(if (safe) ch else '?')
            }
        }
        return out.toString()
    }

    /**
     * Format an ISO-8601 timestamp as a clock time in the store's
     * timezone. Returns "" when parsing fails so callers can suppress
     * the "Ready by" row on a malformed [estimatedReadyAt].
     */
    private fun formatClock(iso: String, timezone: ZoneId): String {
        return try {
            Instant.parse(iso)
                .atZone(timezone)
                .format(DateTimeFormatter.ofPattern("HH:mm"))
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Format an ISO-8601 timestamp as "yyyy-MM-dd HH:mm" in the store's
     * timezone (caller supplies via [timezone]). Returns "" for blank or
     * unparseable input.
     *
     * Example for tz=Europe/Amsterdam: "2026-06-19T11:30:00Z" →
     * "2026-06-19 13:30".
     */
    private fun formatTimestamp(iso: String, timezone: ZoneId = ZoneId.systemDefault()): String {
        if (iso.isBlank()) return ""
        return try {
            val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            Instant.parse(iso).atZone(timezone).format(fmt)
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Format a scheduled pickup / delivery time for the prep ticket in
     * the store's timezone, with English day and month names. Returns ""
     * for blank or unparseable input.
     */
    private fun formatScheduledFor(iso: String, timezone: ZoneId = ZoneId.systemDefault()): String {
        if (iso.isBlank()) return ""
        return try {
            val fmt = DateTimeFormatter.ofPattern("EEE d MMM HH:mm", Locale.ENGLISH)
            Instant.parse(iso).atZone(timezone).format(fmt)
        } catch (_: Exception) {
            ""
        }
    }

    private fun columnsFor(paperWidthMm: Int): Int = when {
        paperWidthMm >= 80 -> 48
        else -> 32
    }
}
