/*
 * Turns a network order into the receipt model that is printed on the device. It normalizes the
 * order type, totals the savings for each deal group, and maps items with their removals and
 * modifiers. It splits the customer name, picks a handoff instant and works out when a delivery
 * driver must leave. Instants are parsed with `parse` and rendered by formatter closures from
 * `icuFormatter`, which `project` builds once per call and reuses for every timestamp.
 */
package `is`.spatula.merchant.core.printing.receipt

import android.icu.text.DateTimePatternGenerator
import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone
import `is`.spatula.merchant.core.network.models.OrderDto
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * Projects an [OrderDto] into a [ReceiptOrder] for on-device printing.
 *
 * OrderDto timestamps are ISO-8601 instants; they are formatted in the
 * caller-supplied `timezone` rather than the device default zone.
 */
object ReceiptOrderProjector {

    /**
     * The checked exception is declared because `URLEncoder.encode` is called with a charset name
     * when the delivery map URL is built.
     */
    @Throws(UnsupportedEncodingException::class)
    fun project(order: OrderDto, locale: Locale, timezone: String): ReceiptOrder {
        // ICU skeleton for hour and minute, where `j` uses the locale's preferred 12- or 24-hour
        // cycle.
        val formatTime = icuFormatter("jjmm", locale, timezone)
        // Skeleton for day, abbreviated month and time, used for the placed-at and scheduled
        // labels.
        val formatDateTime = icuFormatter("dMMMjjmm", locale, timezone)
        // Any unrecognized or null type falls to "pickup", and the three dine-in spellings
        // collapse to "dine-in".
        val orderType = when (order.orderType) {
            "delivery" -> "delivery"
            "dinein", "dine-in", "dine_in" -> "dine-in"
            else -> "pickup"
        }

        // Savings per deal group = regular price of all its lines minus the
        // group's bundle price, never below zero.
        val dealItems = order.items.filter { !it.dealGroupId.isNullOrEmpty() }
        // Only the first non-null `dealPrice` in a group counts. For example, lines at 500×1 and
        // 300×2 give regular 1100, and a deal price of 900 gives savings of 200. With no deal
        // price on any line, the savings are the whole regular price.
        val dealSavings = dealItems.groupBy { it.dealGroupId!! }.mapValues { (_, lines) ->
            val dealPrice = lines.firstOrNull { it.dealPrice != null }?.dealPrice ?: 0
            val regular = lines.sumOf { it.unitPrice * it.quantity }
            (regular - dealPrice).coerceAtLeast(0)
        }

        // An item counts as half-and-half if it is flagged, or if both half product names are
        // non-empty.
        val items = order.items.map { item ->
            val isHH = item.isHalfHalf || (!item.halfLeftProductName.isNullOrEmpty() && !item.halfRightProductName.isNullOrEmpty())
            // `dealSavings` is null when there is no group id. An empty-string id was filtered out
            // above, so it maps to 0.
            ReceiptOrderItem(
                productName = item.productName,
                variantName = item.variantName,
                quantity = item.quantity,
                unitPrice = item.unitPrice,
                modifiersTotal = item.modifiersTotal,
                totalPrice = item.totalPrice,
                notes = item.notes,
                removedIngredients = item.removedIngredients.map { r ->
                    val m = SIDE_SUFFIX.find(r.name)
                    // "Onion [left]" becomes the name "Onion" with side "left". A name without the
                    // suffix stays whole with a null side. An empty removal list becomes null.
                    ReceiptRemoval(r.id, r.name.removeSuffix(m?.value ?: ""), m?.groupValues?.get(1))
                }.takeIf { it.isNotEmpty() },
                isHalfHalf = isHH,
                halfLeftProductName = item.halfLeftProductName,
                halfRightProductName = item.halfRightProductName,
                dealGroupId = item.dealGroupId,
                dealName = item.dealName,
                dealPrice = item.dealPrice,
                dealSavings = item.dealGroupId?.let { dealSavings[it] ?: 0 },
                variantUpcharge = item.variantUpchargeCents ?: 0,
                modifiers = item.modifiers.map { m ->
                    ReceiptModifier(
                        modifierGroupName = m.modifierGroupName ?: "",
                        modifierName = m.modifierName ?: m.name ?: m.value ?: "",
                        price = m.price,
                        quantity = m.quantity,
                        halfSide = m.halfSide?.takeIf { it == "left" || it == "right" },
                        note = m.note,
                    )
                },
            )
        }

        // Splits on single spaces, so "Ana Maria Lopez" gives first "Ana" and last "Maria Lopez".
        // An empty name yields empty first and last parts.
        val customerNameParts = order.customerName.split(" ")
        val customerFirstName = customerNameParts.firstOrNull() ?: ""
        val customerLastName = customerNameParts.drop(1).joinToString(" ")

        // A missing address becomes "", which later suppresses the map URL.
        val deliveryAddress = order.deliveryAddress?.address?.trim().orEmpty()

        // Blank or unparseable timestamps become null instead of throwing.
        val scheduledDate = parse(order.scheduledFor)
        val readyDate = parse(order.estimatedReadyAt)
        // Drive minutes are ignored for anything other than delivery.
        val driveMins = if (orderType == "delivery") order.estimatedDeliveryTime else null

        // Resolve the handoff moment. Scheduled orders hand off at
        // `scheduledFor`. On-demand delivery hands off at kitchen-ready +
        // drive. Anything else (on-demand pickup, dine-in) hands off at
        // `estimatedReadyAt`.
        var handoffDate = if (order.isScheduled) {
            // A scheduled order with no `scheduledFor` falls back to the ready time.
            scheduledDate ?: readyDate
        } else if (orderType == "delivery" && readyDate != null && driveMins != null && driveMins > 0) {
            // For example, ready at 12:00 with 25 drive minutes gives a handoff at 12:25.
            readyDate.plusSeconds(driveMins * 60L)
        } else {
            // Non-scheduled orders fall back to `scheduledFor` when no ready time parses.
            readyDate ?: scheduledDate
        }

        // For on-demand delivery, `leaveBy` works back to the ready time. For scheduled delivery
        // it is `scheduledFor` minus the drive, so 18:00 with 30 minutes gives 17:30. Drive time
        // also appears for scheduled orders whenever minutes are positive.
        val driveTime = if (driveMins != null && driveMins > 0 && handoffDate != null) {
            ReceiptDriveTime(
                minutes = driveMins,
                // Dispatch moment = handoff minus the drive.
                leaveBy = formatTime(handoffDate.minusSeconds(driveMins * 60L)),
            )
        } else null

        // Earliest moment the order was confirmed, if any.
        val confirmedAt = order.statusHistory
            .filter { it.status == "confirmed" }
            .mapNotNull { parse(it.createdAt) }
            .minOrNull()

        // fulfillmentTime and estimatedTime both print the same handoff moment.
        return ReceiptOrder(
            orderNumber = order.orderNumber.toString(),
            pickupToken = order.pickupToken,
            orderType = orderType,
            paymentMethod = order.paymentMethod,
            paymentStatus = order.paymentStatus,
            status = order.status,
            isScheduled = order.isScheduled,
            scheduledForLabel = formatDateTime(scheduledDate),
            cancellationReason = order.cancellationReason,
            refundedAt = if (order.refundedAmount > 0) "refunded" else null,
            customer = ReceiptCustomer(customerFirstName, customerLastName, order.customerPhone ?: "", order.customerEmail ?: ""),
            customerComment = order.orderNotes ?: order.specialInstructions,
            staffNotes = order.staffNotes,
            // Null when the order has no custom fields.
            customFields = order.customFields
                .map { ReceiptCustomField(label = it.label, value = it.value) }
                .takeIf { it.isNotEmpty() },
            giftRecipientName = order.giftRecipientName,
            giftMessage = order.giftMessage,
            placedAt = formatDateTime(parse(order.createdAt)),
            acceptedAt = formatTime(confirmedAt),
            fulfillmentTime = formatTime(handoffDate),
            prepMinutes = order.prepTimeMinutes,
            estimatedTime = formatTime(handoffDate),
            delivery = if (orderType == "delivery") ReceiptDelivery(
                address = deliveryAddress,
                addressNotes = order.deliveryNotes,
                qrUrl = if (deliveryAddress.isNotEmpty())
                    "https://maps.google.com/?q=${URLEncoder.encode(deliveryAddress, "UTF-8")}"
                else null,
            ) else null,
            driveTime = driveTime,
            tableNumber = order.deliveryAddress?.tableNumber?.takeIf { it.isNotEmpty() },
            items = items,
            subtotal = order.subtotal,
            deliveryFee = order.deliveryFee,
            tipAmount = order.tip,
            discountAmount = order.discount,
            customFeeAmount = order.customFeeAmount,
            tierPerkDiscount = order.tierPerkDiscount,
            rewardDiscount = order.rewardDiscount,
            taxBreakdown = order.taxBreakdown,
            total = order.total,
        )
    }

    /**
     * Matches a trailing " [left]" or " [right]" and captures the side in group 1.
     */
    private val SIDE_SUFFIX = Regex(""" \[(left|right)]$""")

    /**
     * Turns null, blank or malformed input into null, so callers can chain fallbacks with `?:`.
     */
    private fun parse(iso: String?): Instant? {
        if (iso.isNullOrBlank()) return null
        return runCatching { Instant.parse(iso) }.getOrNull()
    }

    /**
     * Builds a formatter backed by an ICU [SimpleDateFormat] whose pattern is
     * generated from the given skeleton for [locale], set to [timezone].
     * Returns null for a null instant.
     */
    private fun icuFormatter(
        skeleton: String,
        locale: Locale,
        timezone: String,
    ): (Instant?) -> String? {
        // If pattern generation or formatter construction throws, `sdf` is null and every call
        // uses the java.time path.
        val sdf = runCatching {
            val pattern = DateTimePatternGenerator.getInstance(locale).getBestPattern(skeleton)
            SimpleDateFormat(pattern, locale).apply {
                setTimeZone(TimeZone.getTimeZone(timezone))
            }
        }.getOrNull()
        // The closure captures a single `sdf`, so one formatter instance serves every instant
        // passed to it.
        return fun(instant: Instant?): String? {
            if (instant == null) return null
            // Primary path: ICU SimpleDateFormat. If it is unavailable or
            // fails, fall back to a fixed java.time pattern.
            return runCatching { sdf?.format(Date(instant.toEpochMilli())) }.getOrNull()
                ?: runCatching {
                    val zone = ZoneId.of(timezone)
                    // Only the date-and-time skeleton starts with "d", so it maps to "d MMM, hh:mm
                    // a" and the time skeleton maps to a 12-hour "hh:mm a". If `ZoneId.of` rejects
                    // the zone, the result is null.
                    val javaPattern = if (skeleton.startsWith("d")) "d MMM, hh:mm a" else "hh:mm a"
                    val formatter = DateTimeFormatter.ofPattern(javaPattern, locale)
                    instant.atZone(zone).format(formatter)
                }.getOrNull()
        }
    }
}
