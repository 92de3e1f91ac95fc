// Part of the API server stand-in (see ApiStandIn.kt): orders, their chats, stats and reports,
// couriers and drivers.
package `is`.spatula.merchant.stubs.server

import java.time.Duration
import java.time.LocalDate
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject

private val ACTIVE = setOf("pending", "confirmed", "preparing", "ready", "delivering")
private val CANCELLED = setOf("cancelled", "rejected")
private val STATUSES = ACTIVE + CANCELLED + "completed"
private val STAGES = listOf("confirmed", "preparing", "ready", "delivering", "completed")
private val EMAIL = Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""")

/** Where an order may go next from each status (without a manager override). */
private val NEXT = mapOf(
    "pending" to setOf("confirmed", "preparing", "cancelled", "rejected"),
    "confirmed" to setOf("preparing", "ready", "completed", "cancelled"),
    "preparing" to setOf("ready", "completed", "cancelled"),
    "ready" to setOf("delivering", "completed", "cancelled"),
    "delivering" to setOf("completed", "cancelled"),
)

private fun JsonObject.isDelivery() = str("orderType") == "delivery"
private fun JsonObject.isCancelled() = str("status") in CANCELLED
private fun JsonObject.isTest() = bool("isTest") == true

internal fun StandInState.prepFor(orderType: String): Int {
    val key = when (orderType) { "delivery" -> "deliveryDefaultPrepTime"; "dine_in" -> "dineInDefaultPrepTime"; else -> "pickupDefaultPrepTime" }
    return settings.int(key)?.takeIf { it > 0 } ?: settings.int("defaultPrepTime")?.takeIf { it > 0 }
        ?: if (orderType == "delivery") 30 else 20
}

/** A new order built from the first available products, pending unless the store auto-accepts that type. */
internal fun StandInState.createOrder(orderType: String, test: Boolean, customerName: String): JsonObject {
    if (orderType !in setOf("pickup", "delivery", "dine_in")) invalid("orderType must be pickup, delivery or dine_in")
    val available = products.values.filter { it.bool("isActive") != false && !it.has("soldOutUntil") }
    // Lines come from the first product of each of up to two categories, with quantities 2 then 1;
    // an empty catalogue gives an order with no items.
    val lines = available.distinctBy { it.str("categoryId") }.take(2).mapIndexed { i, p ->
        val v = p.objs("variants").filter { !it.has("pausedUntil") }.let { vs -> vs.firstOrNull { it.bool("isDefault") == true } ?: vs.firstOrNull() }
        obj("productName" to p.str("name"), "variantName" to v?.str("name"), "unitPrice" to (v?.int("price") ?: 0), "quantity" to 2 - i)
    }
    val number = (orders.values.maxOfOrNull { it.int("orderNumber") ?: 0 } ?: 1000) + 1
    val now = now()
    val prep = prepFor(orderType)
    val autoKey = mapOf("pickup" to "autoAcceptPickup", "delivery" to "autoAcceptDelivery", "dine_in" to "autoAcceptDineIn")
    val status = if (settings.bool(autoKey.getValue(orderType)) == true) "confirmed" else "pending"
    // Every delivery goes to the same sample street, placed 0.006 degrees north and 0.004 degrees
    // west of the store (or of 0,0 when the store has no coordinates); the phone, email, card
    // payment and paid status below are fixed too.
    val address = when (orderType) {
        "delivery" -> obj("address" to "48 Sample Street, Surry Hills NSW 2010", "lat" to (store.double("latitude") ?: 0.0) + 0.006, "lng" to (store.double("longitude") ?: 0.0) - 0.004)
        "dine_in" -> obj("tableNumber" to "5")
        else -> null
    }
    val order = normalizeOrder(obj(
        "id" to nextId("ord"), "orderNumber" to number, "shortCode" to (if (test) "T" else "W") + number % 1000,
        "status" to status, "orderType" to orderType, "customerName" to customerName, "customerPhone" to "+61 400 555 010",
        "customerEmail" to "customer@example.com", "deliveryAddress" to address, "items" to lines,
        "deliveryFee" to if (orderType == "delivery") store.int("deliveryFee") ?: 599 else 0,
        "prepTimeMinutes" to prep, "estimatedReadyAt" to iso(now.plus(Duration.ofMinutes(prep.toLong()))),
        "expiresAt" to if (status == "pending") iso(now.plusSeconds((settings.int("autoAcceptTimeoutSeconds") ?: 300).toLong())) else null,
        "createdAt" to iso(now), "updatedAt" to iso(now), "isTest" to test, "source" to if (test) "pos_test" else "web",
        "paymentMethod" to "card", "paymentStatus" to "paid", "customerOrderCount" to 1,
        "courierEscalationEligible" to (orderType == "delivery"),
        "statusHistory" to listOf(obj("status" to status, "note" to "Order placed", "createdAt" to iso(now))),
    ))
    return save(order)
}

private fun StandInState.changeStatus(order: JsonObject, body: JsonObject): JsonObject {
    val to = body.reqStr("status")
    val from = order.str("status").orEmpty()
    if (to !in STATUSES) invalid("Unknown status $to", "INVALID_STATUS")
    body.str("pinVerificationToken")?.let { checkPinToken(it) }
    val managerOverride = from == "completed" && to == "cancelled" && body.has("pinVerificationToken")
    val forced = body.bool("override") == true && from in ACTIVE && to != from
    if (!managerOverride && !forced && to !in NEXT[from].orEmpty()) {
        throw ApiFail(409, "INVALID_TRANSITION", "Cannot move an order from $from to $to")
    }
    if (to == "delivering" && !order.isDelivery()) throw ApiFail(409, "INVALID_TRANSITION", "Only delivery orders go out for delivery")
    var o = setOrderStatus(order, to, body.str("note"))
    val now = now()
    when (to) {
        "confirmed" -> {
            val prep = body.int("prepTimeMinutes") ?: o.int("prepTimeMinutes") ?: prepFor(o.str("orderType").orEmpty())
            o = o.with("prepTimeMinutes" to prep, "estimatedReadyAt" to iso(now.plus(Duration.ofMinutes(prep.toLong()))), "expiresAt" to null)
        }
        "delivering" -> o = o.with("pickedUpAt" to iso(now))
        "cancelled", "rejected" -> o = o.with("cancellationReason" to (body.str("cancellationReason") ?: body.str("note")))
        "completed" -> if (o.isDelivery() && !o.has("pickedUpAt")) o = o.with("pickedUpAt" to iso(now))
    }
    if (to != "confirmed") body.int("prepTimeMinutes")?.let { o = o.with("prepTimeMinutes" to it) }
    return save(o)
}

/** A manager approval token from `pos/authorize-action`, still within its five minutes. */
internal fun StandInState.checkPinToken(token: String): JsonObject {
    val entry = pinTokens[token] ?: throw ApiFail(403, "INVALID_PIN_TOKEN", "Manager approval is missing or unknown")
    if (parseInstant(entry.str("expiresAt"))?.isBefore(now()) != false) {
        throw ApiFail(403, "INVALID_PIN_TOKEN", "Manager approval has expired")
    }
    return entry
}

private fun StandInState.todaysOrders(date: LocalDate = today()) =
    orders.values.filter { localDateOf(it.str("createdAt")) == date && !it.isTest() }

private fun StandInState.todayStats(): JsonObject {
    val today = todaysOrders()
    val kept = today.filterNot { it.isCancelled() }
    val hourAgo = now().minus(Duration.ofHours(1))
    val byHour = kept.groupBy { parseInstant(it.str("createdAt"))!!.atZone(zone).hour }.toSortedMap().map { (h, os) ->
        obj("hour" to h, "count" to os.size, "revenueCents" to os.sumOf { it.int("total") ?: 0 })
    }
    val reasons = today.filter { it.isCancelled() }.groupingBy { it.str("cancellationReason") ?: "Unspecified" }.eachCount()
    return obj(
        "count" to kept.size, "revenueCents" to kept.sumOf { it.int("total") ?: 0 },
        "active" to today.count { it.str("status") in ACTIVE }, "cancelled" to today.count { it.isCancelled() },
        "cancellationReasons" to reasons.map { (r, n) -> obj("reason" to r, "count" to n) },
        "lastHourCount" to kept.count { parseInstant(it.str("createdAt"))?.isAfter(hourAgo) == true },
        "byHour" to byHour, "timezone" to zone.id, "dayStart" to iso(dayStart(today())), "computedAt" to nowIso(),
    )
}

private fun StandInState.endOfDay(dateText: String?): JsonObject {
    val date = dateText?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: invalid("date must be YYYY-MM-DD", "INVALID_DATE") } ?: today()
    val all = todaysOrders(date)
    val done = all.filter { it.str("status") == "completed" }
    fun sum(key: String) = done.sumOf { it.int(key) ?: 0 }
    fun breakdown(key: String) = done.groupBy { it.str(key) ?: "other" }
        .mapValues { (_, os) -> obj("count" to os.size, "total" to os.sumOf { it.int("total") ?: 0 }) }
    val items = done.flatMap { it.objs("items") }.groupBy { it.str("productName").orEmpty() }
        .map { (name, ls) -> obj("name" to name, "quantity" to ls.sumOf { it.int("quantity") ?: 0 }, "revenue" to ls.sumOf { it.int("totalPrice") ?: 0 }) }
        .sortedByDescending { it.int("quantity") }.take(5)
    val busiest = all.filterNot { it.isCancelled() }.groupingBy { parseInstant(it.str("createdAt"))!!.atZone(zone).hour }
        .eachCount().maxByOrNull { it.value }?.let { obj("hour" to it.key, "count" to it.value) }
    return obj(
        "date" to date.toString(), "timezone" to zone.id,
        "summary" to obj("totalOrders" to all.size, "completedOrders" to done.size, "cancelledOrders" to all.count { it.isCancelled() }),
        "revenue" to obj(
            "subtotal" to sum("subtotal"), "tax" to sum("taxAmount"), "deliveryFees" to sum("deliveryFee"),
            "discounts" to sum("discountAmount"), "tips" to sum("tipAmount"),
            "netTotal" to done.sumOf { (it.int("total") ?: 0) - (it.int("refundedAmount") ?: 0) },
            "taxBreakdown" to listOf(obj("rateBp" to taxRateBp, "rateLabel" to taxLabel, "totalTax" to sum("taxAmount"))),
        ),
        "paymentBreakdown" to breakdown("paymentMethod"), "orderTypeBreakdown" to breakdown("orderType"),
        "topSellingItems" to items, "busiestHour" to busiest,
    )
}

private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    fun rad(d: Double) = Math.toRadians(d)
    val a = sin(rad(lat2 - lat1) / 2).pow(2) + cos(rad(lat1)) * cos(rad(lat2)) * sin(rad(lng2 - lng1) / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(a))
}

private fun StandInState.quote(order: JsonObject): JsonObject {
    if (!order.isDelivery()) invalid("Only delivery orders can use a courier", "NOT_DELIVERY")
    val to = order.obj("deliveryAddress")
    // Haversine distance with an Earth radius of 6371 km, or 3 km when the address latitude or
    // store latitude is missing; with the defaults 3 km prices at 599 + 360 = 959 cents and an ETA
    // of 10 + 9 = 19 minutes.
    val distance = if (to?.double("lat") != null && store.double("latitude") != null) {
        km(store.double("latitude")!!, store.double("longitude")!!, to.double("lat")!!, to.double("lng")!!)
    } else 3.0
    return obj(
        "costCents" to (courier.int("baseCents") ?: 599) + ((courier.int("perKmCents") ?: 120) * distance).roundToInt(),
        "provider" to (courier.str("provider") ?: "courier"),
        "etaMinutes" to (courier.int("etaBaseMinutes") ?: 10) + (distance * 3).roundToInt(),
        "billingMethod" to courier.str("billingMethod"),
        "pickupLeadMinutes" to (settings.int("courierDispatchBufferMinutes") ?: 5),
    )
}

private fun StandInState.escalate(order: JsonObject, body: JsonObject): JsonObject {
    val q = quote(order)
    val cost = q.int("costCents")!!
    val provider = q.str("provider")
    if (order.bool("courierControlled") == true) {
        return obj("escalated" to false, "alreadyEscalated" to true, "costCents" to cost, "provider" to provider)
    }
    val accepted = body.int("acceptedCostCents")
    if (accepted != null && accepted != cost) return obj("escalated" to false, "costCents" to cost, "newCostCents" to cost, "provider" to provider)
    val dispatchAt = body.str("dispatchAt")
    val held = parseInstant(dispatchAt)?.isAfter(now()) == true
    // No courier is booked or charged here: the card field of courierBilling picks the outcome,
    // where insufficient_funds fails with 402 and card_declined escalates anyway but leaves a
    // pending payment.
    val declined = courierBilling.str("card") == "card_declined"
    if (courierBilling.str("card") == "insufficient_funds") throw ApiFail(402, "PAYMENT_FAILED", "The courier payment was declined: insufficient funds")
    val shipdayId = nextId("sd")
    save(order.with(
        "courierControlled" to true, "deliveryFulfillmentMode" to "courier", "courierEscalationEligible" to false,
        "courierDispatchAt" to dispatchAt, "courierPickupLeadMinutes" to q.int("pickupLeadMinutes"), "updatedAt" to nowIso(),
        "shipday" to obj("syncStatus" to if (held) "scheduled" else "dispatched", "statusMessage" to "NOT_ASSIGNED", "provider" to provider, "lastStatusAt" to nowIso()),
        "shipdayOrderId" to shipdayId,
        "courierPaymentPending" to if (declined) obj("costCents" to cost, "requestedAt" to nowIso(), "failedAt" to nowIso(), "failureCode" to "card_declined") else null,
    ))
    // The client secret returned on a decline is built from the new sd id, not issued by any
    // payment provider.
    return obj(
        "escalated" to true, "costCents" to cost, "provider" to provider, "shipdayOrderId" to shipdayId, "held" to held,
        "paymentPending" to declined, "dispatchAt" to dispatchAt,
        "clientSecret" to if (declined) "pi_${shipdayId}_secret_standin" else null,
    )
}

private fun StandInState.driverView(driver: JsonObject): JsonObject {
    val active = orders.values.firstOrNull { it.str("assignedDriverId") == driver.str("id") && it.str("status") in ACTIVE }
    val activeOrder = active?.let {
        obj("orderId" to it.str("id"), "orderNumber" to it.int("orderNumber"), "shortCode" to it.str("shortCode"),
            "status" to it.str("status"), "assignedAt" to it.str("assignedAt"), "pickedUp" to it.has("pickedUpAt"))
    }
    val status = when {
        active == null -> driver.str("driverStatus") ?: "idle"
        active.has("pickedUpAt") -> "delivering"
        else -> "assigned"
    }
    return driver.with("activeOrder" to activeOrder, "driverStatus" to status)
}

internal fun orderRoutes(s: StandInState): List<Route> = listOf(
    Route("GET", "pos/orders", null) { c ->
        val statuses = c.query("status")?.split(',')?.map { it.trim() }?.toSet()
        val since = c.query("since")?.let { s.parseInstant(it) ?: invalid("since must be an ISO instant") }
        s.orders.values
            .filter { statuses == null || it.str("status") in statuses }
            .filter { since == null || s.parseInstant(it.str("createdAt"))?.isBefore(since) == false }
            .sortedByDescending { it.str("createdAt") }
            .drop(c.query("offset")?.toIntOrNull() ?: 0).take(c.query("limit")?.toIntOrNull() ?: 200)
            .map { s.orderView(it) }
    },
    Route("GET", "pos/orders/active-deliveries", null) { _ ->
        s.orders.values.filter { it.isDelivery() && it.str("status") in ACTIVE - "pending" }.map { o ->
            val driver = o.str("assignedDriverId")?.let { s.drivers[it] }
            val address = o.obj("deliveryAddress")
            obj("orderId" to o.str("id"), "orderNumber" to o.int("orderNumber"), "shortCode" to o.str("shortCode"),
                "status" to o.str("status"), "customerName" to o.str("customerName"), "customerPhone" to o.str("customerPhone"),
                "driverName" to driver?.str("name"), "assignedDriverId" to o.str("assignedDriverId"), "deliveryAddress" to address,
                "pickedUp" to o.has("pickedUpAt"), "pickedUpAt" to o.str("pickedUpAt"), "assignedAt" to o.str("assignedAt"),
                "lat" to address?.double("lat"), "lng" to address?.double("lng"), "total" to o.int("total"),
                "paymentStatus" to o.str("paymentStatus"), "estimatedReadyAt" to o.str("estimatedReadyAt"))
        }
    },
    Route("GET", "pos/orders/today-stats", null) { _ -> s.todayStats() },
    Route("GET", "pos/orders/unread-chats", null) { _ ->
        s.messages.filter { it.str("senderType") == "customer" && !it.has("readAt") }.groupBy { it.str("orderId").orEmpty() }
            .mapNotNull { (orderId, unread) ->
                val o = s.orders[orderId] ?: return@mapNotNull null
                val last = unread.maxBy { it.str("createdAt").orEmpty() }
                obj("orderId" to orderId, "orderNumber" to o.int("orderNumber")?.toString(), "customerName" to o.str("customerName"),
                    "lastMessage" to last.str("message"), "unreadCount" to unread.size, "createdAt" to last.str("createdAt"))
            }.sortedByDescending { it.str("createdAt") }
    },
    Route("POST", "pos/test-order", "orders") { c ->
        val o = s.createOrder(c.body.str("orderType") ?: "pickup", test = true, customerName = "Test Order")
        Created(obj("orderId" to o.str("id"), "orderNumber" to o.int("orderNumber")))
    },
    Route("GET", "pos/orders/{id}", null) { c -> s.orderView(s.order(c.param("id"))) },
    Route("PATCH", "pos/orders/{id}/status", "orders") { c -> s.orderView(s.changeStatus(s.order(c.param("id")), c.body)) },
    Route("POST", "pos/orders/{id}/running-behind", "orders") { c ->
        val o = s.order(c.param("id"))
        val delay = c.body.reqInt("delayMinutes").takeIf { it > 0 } ?: invalid("delayMinutes must be positive")
        val ready = (s.parseInstant(o.str("estimatedReadyAt")) ?: s.now()).plus(Duration.ofMinutes(delay.toLong()))
        val history = o.objs("statusHistory") + obj("status" to o.str("status"), "note" to "Running behind by $delay min", "createdAt" to s.nowIso())
        s.save(o.with("delayMinutes" to (o.int("delayMinutes") ?: 0) + delay, "delayNotifiedAt" to s.nowIso(),
            "estimatedReadyAt" to s.iso(ready), "statusHistory" to history, "updatedAt" to s.nowIso()))
        null
    },
    Route("POST", "pos/orders/{id}/revert-status", "orders") { c ->
        val o = s.order(c.param("id"))
        val to = c.body.reqStr("status")
        if (o.bool("courierControlled") == true) throw ApiFail(409, "COURIER_CONTROLLED", "A courier controls this delivery")
        val idx = STAGES.indexOf(o.str("status"))
        val targets = if (idx <= 0) emptyList() else STAGES.subList(0, idx).filterNot { it == "delivering" && !o.isDelivery() }
        if (to !in targets) throw ApiFail(409, "INVALID_TRANSITION", "Cannot revert from ${o.str("status")} to $to")
        var reverted = s.setOrderStatus(o, to, c.body.str("reason") ?: "Reverted")
        if (to != "delivering" && to != "completed") reverted = reverted.with("pickedUpAt" to null)
        s.orderView(s.save(reverted))
    },
    Route("GET", "pos/orders/{id}/messages", null) { c ->
        s.order(c.param("id"))
        s.messages.filter { it.str("orderId") == c.param("id") }.sortedBy { it.str("createdAt") }
    },
    Route("POST", "pos/orders/{id}/messages", "order_chat") { c ->
        val o = s.order(c.param("id"))
        val text = c.body.reqStr("message").trim().ifEmpty { invalid("message must not be empty") }
        val m = obj("id" to s.nextId("msg"), "orderId" to o.str("id"), "senderType" to "store", "senderName" to s.store.str("name"),
            "message" to text, "readAt" to null, "createdAt" to s.nowIso())
        s.messages += m
        Created(m)
    },
    Route("PATCH", "pos/orders/{id}/messages/read", "order_chat") { c ->
        s.order(c.param("id"))
        val unread = s.unreadMessages(c.param("id")).toSet()
        s.messages.replaceAll { if (it in unread) it.with("readAt" to s.nowIso()) else it }
        null
    },
    Route("POST", "pos/orders/{id}/email-receipt", null) { c ->
        val o = s.order(c.param("id"))
        // "to" names the recipient: the customer's address on file, or "other" with "email".
        val to = (if (c.body.str("to") == "customer") o.str("customerEmail") else c.body.str("email"))?.trim()
        if (to == null || !EMAIL.matches(to)) invalid("Not a valid email address", "INVALID_EMAIL")
        // No mail is sent; the receipt is only appended to emailsSent.
        s.emailsSent += obj("orderId" to o.str("id"), "to" to to, "sentAt" to s.nowIso())
        obj("sent" to true)
    },
    Route("POST", "pos/orders/{id}/refund", "orders") { c ->
        val o = s.order(c.param("id"))
        val approval = s.checkPinToken(c.body.reqStr("pinVerificationToken"))
        val amount = c.body.reqInt("amount")
        val left = (o.int("total") ?: 0) - (o.int("refundedAmount") ?: 0)
        if (amount <= 0 || amount > left) invalid("Amount must be between 1 and $left", "INVALID_AMOUNT")
        val refunded = (o.int("refundedAmount") ?: 0) + amount
        // No money moves: the refund only raises refundedAmount and is reported as succeeded, e.g.
        // 500 of a 1500 total leaves 1000 refundable and partially_refunded.
        s.save(o.with("refundedAmount" to refunded, "paymentStatus" to if (refunded == o.int("total")) "refunded" else "partially_refunded", "updatedAt" to s.nowIso()))
        obj("id" to s.nextId("rf"), "amount" to amount, "status" to "succeeded", "reason" to c.body.str("reason"), "staffId" to approval.str("staffId"))
    },
    Route("POST", "pos/orders/{id}/courier-quote", null) { c -> s.quote(s.order(c.param("id"))) },
    Route("POST", "pos/orders/{id}/escalate-courier", "orders") { c -> s.escalate(s.order(c.param("id")), c.body) },
    Route("PATCH", "pos/orders/{id}/courier-dispatch-at", "orders") { c ->
        val o = s.order(c.param("id"))
        val at = s.parseInstant(c.body.reqStr("dispatchAt")) ?: invalid("dispatchAt must be an ISO instant")
        if (o.bool("courierControlled") != true) invalid("No courier dispatch to move", "NO_COURIER")
        s.orderView(s.save(o.with("courierDispatchAt" to s.iso(at), "updatedAt" to s.nowIso())))
    },
    Route("POST", "pos/orders/{id}/dispatch-shipday", "orders") { c ->
        val o = s.order(c.param("id"))
        if (!o.isDelivery()) invalid("Only delivery orders can be dispatched", "NOT_DELIVERY")
        // Only the connected flag of shipday is checked; nothing is sent out, and the order just
        // gains a new sd id and a sent sync status.
        if (s.shipday.bool("connected") != true) throw ApiFail(409, "SHIPDAY_NOT_CONNECTED", "Shipday is not connected")
        s.save(o.with("shipdayOrderId" to s.nextId("sd"), "updatedAt" to s.nowIso(),
            "shipday" to obj("syncStatus" to "sent", "statusMessage" to "NOT_ASSIGNED", "provider" to "shipday", "lastStatusAt" to s.nowIso())))
        null
    },
    // The marketplace orders still waiting for the store, in the platform's order shape.
    Route("GET", "pos/marketplace/orders", null) { _ ->
        s.orders.values.filter { it.str("status") == "pending" && it.str("source")?.lowercase() in setOf("ubereats", "uber_eats", "uber", "doordash", "door_dash") }.map { o ->
            val v = s.orderView(o)
            obj("id" to o.str("id"), "provider" to o.str("source"), "providerOrderId" to o.str("shortCode"), "displayId" to o.str("shortCode"),
                "status" to "pending", "orderType" to o.str("orderType"), "customerName" to o.str("customerName"),
                "placedAt" to o.str("createdAt"), "expiresAt" to o.str("expiresAt"), "estimatedReadyAt" to o.str("estimatedReadyAt"),
                "items" to v.objs("items").map { i ->
                    obj("name" to i.str("productName"), "quantity" to i.int("quantity"), "unitPrice" to i.int("unitPrice"), "totalPrice" to i.int("totalPrice"))
                },
                "subtotal" to v.int("subtotal"), "total" to v.int("total"))
        }
    },
    Route("POST", "pos/marketplace/orders/{id}/accept", "orders") { c ->
        val o = marketplaceOrder(s, c.param("id"))
        val prep = c.body.int("prepTimeMinutes") ?: s.marketplace.int("prepTimeMinutes") ?: s.prepFor(o.str("orderType").orEmpty())
        val ready = s.iso(s.now().plus(Duration.ofMinutes(prep.toLong())))
        s.save(s.setOrderStatus(o, "confirmed", "Accepted").with("prepTimeMinutes" to prep, "estimatedReadyAt" to ready, "expiresAt" to null))
        obj("ok" to true, "readyForPickupAt" to ready)
    },
    Route("POST", "pos/marketplace/orders/{id}/deny", "orders") { c ->
        val o = marketplaceOrder(s, c.param("id"))
        val reason = c.body.reqStr("reason")
        s.save(s.setOrderStatus(o, "cancelled", c.body.str("reasonCode")).with("cancellationReason" to reason, "expiresAt" to null))
        obj("ok" to true)
    },
    Route("GET", "pos/drivers", null) { _ -> s.drivers.values.map { s.driverView(it) } },
    Route("GET", "pos/driver-shift-totals", null) { _ ->
        val delivered = s.todaysOrders().filter { it.isDelivery() && it.str("status") == "completed" }
        obj("timezone" to s.zone.id, "date" to s.today().toString(), "drivers" to s.drivers.values.map { d ->
            val mine = delivered.filter { it.str("assignedDriverId") == d.str("id") }
            val (cash, card) = mine.partition { it.str("paymentMethod") == "cash" }
            // alreadyPaidCents is read from the first recorded shift for the driver, with no date
            // filter.
            obj("driverId" to d.str("id"), "name" to d.str("name"), "cashCents" to cash.sumOf { it.int("total") ?: 0 },
                "cardCents" to card.sumOf { it.int("total") ?: 0 }, "deliveriesCompleted" to mine.size,
                "alreadyPaidCents" to (s.driverShifts.firstOrNull { it.str("driverId") == d.str("id") }?.int("alreadyPaidCents") ?: 0))
        })
    },
    Route("GET", "pos/reports/end-of-day", null) { c -> s.endOfDay(c.query("date")) },
)

private fun marketplaceOrder(s: StandInState, id: String): JsonObject {
    val o = s.order(id)
    if (o.str("source")?.lowercase() !in setOf("ubereats", "uber_eats", "uber", "doordash", "door_dash")) {
        invalid("Not a marketplace order", "NOT_MARKETPLACE")
    }
    if (o.str("status") != "pending") throw ApiFail(409, "INVALID_TRANSITION", "Order is already ${o.str("status")}")
    return o
}
