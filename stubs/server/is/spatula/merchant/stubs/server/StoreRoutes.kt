// Part of the API server stand-in (see ApiStandIn.kt): store status, busy mode, pausing, settings,
// menu availability, marketplace store settings, courier billing and Stripe keys.
package `is`.spatula.merchant.stubs.server

import java.time.Duration
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** StoreSettingsDto's wire names: the keys a settings PATCH may change. */
private val SETTINGS_KEYS = setOf(
    "pickupEnabled", "deliveryEnabled", "dineInEnabled", "pickupDefaultPrepTime", "deliveryDefaultPrepTime",
    "dineInDefaultPrepTime", "defaultPrepTime", "pickupPrepPresets", "deliveryPrepPresets", "dineInPrepPresets",
    "pickupMinimumOrder", "deliveryMinimumOrder", "autoAcceptPickup", "autoAcceptDelivery", "autoAcceptDineIn",
    "notifSound", "notifVolume", "autoAcceptTimeoutSeconds", "courierDefaultPrepTime", "courierPrepPerItemMinutes",
    "courierDispatchBufferMinutes", "courierTimedAllocationEnabled",
)

/** A pause whose time has passed ends by itself, as the real server's store does. */
private fun StandInState.expirePause() {
    val until = parseInstant(store.str("pauseUntil"))
    if (store.bool("isAcceptingOrders") == false && until != null && until.isBefore(now())) {
        store = store.with("isAcceptingOrders" to true, "pauseUntil" to null, "pauseReason" to null, "pausedServices" to null)
    }
    if (busyUntil?.isBefore(now()) == true) { busyUntil = null; busyExtraMinutes = 0 }
}

private fun StandInState.storeStatus(): JsonObject {
    expirePause()
    val queue = orders.values.count { it.str("status") in setOf("confirmed", "preparing") }
    return obj(
        "isAcceptingOrders" to (store.bool("isAcceptingOrders") ?: true), "isCurrentlyOpen" to isOpenNow(),
        "pauseUntil" to store.str("pauseUntil"), "pauseReason" to store.str("pauseReason"), "logoUrl" to store.str("logoUrl"),
        "timezone" to zone.id, "locale" to store.str("locale"), "currency" to store.str("currency"),
        "driverTrackingEnabled" to (store.bool("driverTrackingEnabled") ?: false), "bookingsEnabled" to (store.bool("bookingsEnabled") ?: false),
        "latitude" to store.double("latitude"), "longitude" to store.double("longitude"),
        "busyModeEnabled" to (busyUntil != null), "busyExtraMinutes" to busyExtraMinutes, "busyUntil" to busyUntil?.let { iso(it) },
        "busySuggestedMinutes" to if (queue >= 4) 10 * (queue / 4) else 0, "kitchenQueue" to queue,
    )
}

private fun StandInState.product(id: String): JsonObject = products[id] ?: notFound("Product $id")

/** Changes every variant of [productId] that [pick] selects, returning the product and the changed variants. */
private fun StandInState.editVariants(productId: String, pick: (JsonObject) -> Boolean, change: (JsonObject) -> JsonObject): List<JsonObject> {
    val p = product(productId)
    val changed = mutableListOf<JsonObject>()
    val variants = p.objs("variants").map { v -> if (pick(v)) change(v).also { changed += it } else v }
    products[productId] = p.with("variants" to variants)
    return changed
}

/** Changes modifier [id] wherever a product's groups list it. */
private fun StandInState.editModifier(id: String, change: (JsonObject) -> JsonObject): JsonObject {
    var result: JsonObject? = null
    products.replaceAll { _, p ->
        p.with("modifierGroups" to p.objs("modifierGroups").map { g ->
            g.with("modifiers" to g.objs("modifiers").map { m -> if (m.str("id") == id) change(m).also { result = it } else m })
        })
    }
    return result ?: notFound("Modifier $id")
}

private fun pauseUntil(body: JsonObject): String = body.reqStr("pauseUntil").ifBlank { invalid("pauseUntil is required") }

private fun StandInState.sizeInCategory(categoryId: String, sizeName: String, change: (JsonObject) -> JsonObject) {
    if (categoryId !in categories) notFound("Category $categoryId")
    val changed = products.values.filter { it.str("categoryId") == categoryId }.flatMap { p ->
        editVariants(p.str("id")!!, { it.str("name").equals(sizeName, ignoreCase = true) }, change)
    }
    if (changed.isEmpty()) notFound("Size $sizeName in category $categoryId")
}

internal fun storeRoutes(s: StandInState): List<Route> = listOf(
    Route("GET", "pos/store/status", null) { _ -> s.storeStatus() },
    Route("PUT", "pos/store/busy", "store_status") { c ->
        val extra = c.body.reqInt("extraMinutes")
        if (extra < 0) invalid("extraMinutes must not be negative")
        s.busyExtraMinutes = extra
        s.busyUntil = if (extra == 0) null else s.now().plus(Duration.ofMinutes((s.store.int("busyDurationMinutes") ?: 60).toLong()))
        obj("busyExtraMinutes" to extra, "busyUntil" to s.busyUntil?.let { s.iso(it) })
    },
    Route("GET", "pos/store", null) { _ -> s.expirePause(); s.store },
    Route("GET", "pos/hours", null) { _ -> s.hours },
    // UpdateStoreRequest and CloseStoreRequest share this PATCH: each sent key is applied (null clears).
    Route("PATCH", "pos/store", "store_status") { c ->
        val b = c.body
        var store = s.store
        b["isAcceptingOrders"]?.let { store = store.with("isAcceptingOrders" to (b.bool("isAcceptingOrders") ?: invalid("isAcceptingOrders must be a boolean"))) }
        b["pauseUntil"]?.let { v ->
            if (v !is JsonNull && s.parseInstant(b.str("pauseUntil")) == null) invalid("pauseUntil must be an ISO instant")
            store = store.with("pauseUntil" to v)
        }
        b["pauseReason"]?.let { store = store.with("pauseReason" to it) }
        b["pausedServices"]?.let { store = store.with("pausedServices" to it) }
        if (store.bool("isAcceptingOrders") == true && b.bool("isAcceptingOrders") == true) {
            store = store.with("pauseUntil" to null, "pauseReason" to null, "pausedServices" to null)
        }
        s.store = store
        store
    },
    Route("GET", "pos/settings", null) { _ -> s.settings },
    Route("PATCH", "pos/settings", "store_status") { c ->
        val unknown = c.body.keys - SETTINGS_KEYS
        if (unknown.isNotEmpty()) invalid("Unknown settings: ${unknown.joinToString()}")
        c.body.int("notifVolume")?.let { if (it !in 0..100) invalid("notifVolume must be 0-100") }
        s.settings = s.settings.merged(c.body.filterValues { it !is JsonNull })
        s.settings
    },
    // Menu availability
    Route("GET", "pos/menu/categories", null) { _ -> s.categories.values.sortedBy { it.int("sortOrder") ?: 0 } },
    Route("GET", "pos/menu/products", null) { _ ->
        s.products.values.sortedWith(compareBy({ s.categories[it.str("categoryId")]?.int("sortOrder") ?: 0 }, { it.int("sortOrder") ?: 0 }))
    },
    Route("POST", "pos/menu/products/{pid}/pause", "store_status") { c ->
        val p = s.product(c.param("pid")).with("soldOutUntil" to pauseUntil(c.body), "soldOutMessage" to c.body.str("reason"))
        s.products[c.param("pid")] = p
        p
    },
    Route("POST", "pos/menu/products/{pid}/resume", "store_status") { c ->
        val p = s.product(c.param("pid")).with("soldOutUntil" to null, "soldOutMessage" to null, "isActive" to true)
        s.products[c.param("pid")] = p
        p
    },
    Route("POST", "pos/menu/products/{pid}/variants/{vid}/pause", "store_status") { c ->
        val until = pauseUntil(c.body)
        s.editVariants(c.param("pid"), { it.str("id") == c.param("vid") }) { it.with("pausedUntil" to until) }
            .firstOrNull() ?: notFound("Variant ${c.param("vid")}")
    },
    Route("POST", "pos/menu/products/{pid}/variants/{vid}/resume", "store_status") { c ->
        s.editVariants(c.param("pid"), { it.str("id") == c.param("vid") }) { it.with("pausedUntil" to null, "isActive" to true) }
            .firstOrNull() ?: notFound("Variant ${c.param("vid")}")
    },
    Route("POST", "pos/menu/modifiers/{mid}/pause", "store_status") { c ->
        val until = pauseUntil(c.body)
        s.editModifier(c.param("mid")) { it.with("pausedUntil" to until) }
    },
    Route("POST", "pos/menu/modifiers/{mid}/resume", "store_status") { c ->
        s.editModifier(c.param("mid")) { it.with("pausedUntil" to null, "isActive" to true, "noStock" to false) }
    },
    Route("POST", "pos/menu/categories/{cid}/pause-size", "store_status") { c ->
        val until = pauseUntil(c.body)
        s.sizeInCategory(c.param("cid"), c.body.reqStr("sizeName")) { it.with("pausedUntil" to until) }
        null
    },
    Route("POST", "pos/menu/categories/{cid}/resume-size", "store_status") { c ->
        s.sizeInCategory(c.param("cid"), c.body.reqStr("sizeName")) { it.with("pausedUntil" to null, "isActive" to true) }
        null
    },
    // Marketplace store settings
    Route("GET", "pos/marketplace/store-status", null) { _ -> marketplaceStatus(s) },
    Route("POST", "pos/marketplace/store-status", "store_status") { c ->
        val online = c.body.reqBool("online")
        val minutes = c.body.int("pauseMinutes")?.takeIf { it > 0 }
        s.marketplace = s.marketplace.with("storeStatus" to marketplaceStatus(s).with(
            "online" to (online && minutes == null), "paused" to (minutes != null),
            "pausedUntil" to minutes?.let { s.iso(s.now().plus(Duration.ofMinutes(it.toLong()))) },
        ))
        marketplaceStatus(s)
    },
    Route("GET", "pos/marketplace/store-prep-time", null) { _ -> obj("minutes" to s.marketplace.int("prepTimeMinutes")) },
    Route("POST", "pos/marketplace/store-prep-time", "store_status") { c ->
        val minutes = c.body.reqInt("minutes")
        if (minutes !in 1..120) invalid("minutes must be 1-120", "INVALID_PREP_TIME")
        s.marketplace = s.marketplace.with("prepTimeMinutes" to minutes)
        obj("minutes" to minutes)
    },
    // Courier billing (sandbox) and Stripe
    Route("GET", "pos/courier-billing/sandbox-card", null) { _ ->
        val card = s.courierBilling.str("card") ?: "none"
        obj("card" to card, "status" to if (card == "none") "missing" else "active", "options" to s.courierBilling.objs("options"))
    },
    Route("POST", "pos/courier-billing/sandbox-card", null) { c ->
        val card = c.body.reqStr("card")
        if (card != "none" && s.courierBilling.objs("options").none { it.str("key") == card }) invalid("Unknown sandbox card $card", "INVALID_CARD")
        s.courierBilling = s.courierBilling.with("card" to card)
        obj("card" to card)
    },
    Route("POST", "pos/stripe/ephemeral-key", null) { _ ->
        obj("customerId" to s.stripe.str("customerId"), "publishableKey" to s.stripe.str("publishableKey"),
            "ephemeralKeySecret" to "ek_test_" + UUID.randomUUID().toString().replace("-", ""))
    },
)

private fun marketplaceStatus(s: StandInState): JsonObject {
    var status = s.marketplace.obj("storeStatus") ?: obj("provider" to "ubereats", "online" to true, "paused" to false)
    if (s.parseInstant(status.str("pausedUntil"))?.isBefore(s.now()) == true) {
        status = status.with("online" to true, "paused" to false, "pausedUntil" to null)
        s.marketplace = s.marketplace.with("storeStatus" to status)
    }
    return status
}
