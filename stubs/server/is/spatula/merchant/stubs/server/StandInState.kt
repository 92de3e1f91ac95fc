// Part of the API server stand-in (see ApiStandIn.kt): the in-memory state it serves, seeded from
// stubs/server/data.json, with the time, id and order helpers the routes share.
package `is`.spatula.merchant.stubs.server

import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Everything the stand-in knows. Entities are JsonObject trees whose keys are the app's wire names,
 * so a stored entity is served as it is (plus a few fields computed at read time). Not thread-safe:
 * [ApiStandIn] serialises every request on this object.
 */
internal class StandInState(seed: JsonObject) {
    val about: String = seed.str("_about").orEmpty()
    var store: JsonObject = seed.obj("store") ?: obj()
    var settings: JsonObject = seed.obj("settings") ?: obj()
    val hours: List<JsonObject> = seed.objs("hours")
    val staff: List<JsonObject> = seed.objs("staff")
    val pairing: JsonObject = seed.obj("pairing") ?: obj()
    val flags: JsonObject = seed.obj("featureFlags") ?: obj()
    val tax: JsonObject = seed.obj("tax") ?: obj("rateBp" to 1000, "label" to "GST 10%")
    val shipday: JsonObject = seed.obj("shipday") ?: obj()
    val courier: JsonObject = seed.obj("courier") ?: obj()
    val stripe: JsonObject = seed.obj("stripe") ?: obj()
    var receipt: JsonObject = seed.obj("receipt") ?: obj()
    var marketplace: JsonObject = seed.obj("marketplace") ?: obj()
    var courierBilling: JsonObject = seed.obj("courierBilling") ?: obj()
    val categories = byId(seed.objs("categories"))
    val products = byId(seed.objs("products"))
    val orders = byId(seed.objs("orders").map { normalizeOrder(it) })
    val messages: MutableList<JsonObject> = seed.objs("messages").toMutableList()
    val printers = byId(seed.objs("printers"))
    val bookings = byId(seed.objs("bookings"))
    val floorPlans = byId(seed.objs("floorPlans"))
    val tables = byId(seed.objs("tables"))
    val drivers = byId(seed.objs("drivers"))
    val driverShifts: List<JsonObject> = seed.objs("driverShifts")

    // Device-side records: what paired devices did that is not store data.
    val deviceTokens = mutableSetOf<String>()
    val pinTokens = mutableMapOf<String, JsonObject>()
    val pushSubscriptions = mutableMapOf<String, JsonObject>()
    val emailsSent = mutableListOf<JsonObject>()
    val supportReports = mutableListOf<JsonObject>()
    val printReports = mutableListOf<JsonObject>()
    var busyExtraMinutes = 0
    var busyUntil: Instant? = null
    private var seq = 0

    val zone: ZoneId get() = ZoneId.of(store.str("timezone") ?: "Australia/Sydney")
    val taxRateBp: Int get() = tax.int("rateBp") ?: 1000
    val taxLabel: String get() = tax.str("label") ?: "GST"

    fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    fun iso(instant: Instant): String = instant.truncatedTo(ChronoUnit.SECONDS).toString()
    fun nowIso(): String = iso(now())
    fun today(): LocalDate = LocalDate.now(zone)
    fun parseInstant(s: String?): Instant? = s?.let { runCatching { Instant.parse(it) }.getOrNull() }
    fun localDateOf(s: String?): LocalDate? = parseInstant(s)?.atZone(zone)?.toLocalDate()
    fun dayStart(date: LocalDate): Instant = date.atStartOfDay(zone).toInstant()
    fun nextId(prefix: String): String = "${prefix}_${System.currentTimeMillis().toString(36)}${++seq}"

    fun staffByPin(pin: String?): JsonObject? = staff.firstOrNull { pin != null && it.str("pin") == pin }

    /** Whether the store's hours cover the current local time. */
    fun isOpenNow(): Boolean {
        val local = now().atZone(zone)
        val row = hours.firstOrNull { it.int("dayOfWeek") == local.dayOfWeek.value % 7 } ?: return true
        if (row.bool("isClosed") == true) return false
        val open = row.str("openTime")?.let { LocalTime.parse(it) } ?: return true
        val close = row.str("closeTime")?.let { LocalTime.parse(it) } ?: return true
        val t = local.toLocalTime()
        return !t.isBefore(open) && !t.isAfter(close)
    }

    /** Fills what a stored order derives from its items: line totals, subtotal, GST, total, counts. */
    fun normalizeOrder(order: JsonObject): JsonObject {
        val id = order.str("id").orEmpty()
        val items = order.objs("items").mapIndexed { i, item ->
            val qty = item.int("quantity") ?: 1
            val mods = item.objs("modifiers")
            val modsTotal = mods.sumOf { (it.int("price") ?: 0) * (it.int("quantity") ?: 1) }
            val unit = item.int("unitPrice") ?: 0
            item.with(
                "id" to (item.str("id") ?: "${id}_i${i + 1}"),
                "quantity" to qty,
                "modifiersTotal" to modsTotal,
                "totalPrice" to (unit + modsTotal) * qty,
            )
        }
        val subtotal = items.sumOf { it.int("totalPrice") ?: 0 }
        val fee = order.int("deliveryFee") ?: 0
        val discount = order.int("discountAmount") ?: 0
        val tip = order.int("tipAmount") ?: 0
        val total = subtotal + fee - discount + tip
        // Prices include GST: the tax part of (total - tip) at rate r is amount * r / (1 + r).
        val taxAmount = Math.round((total - tip) * taxRateBp / (10_000.0 + taxRateBp)).toInt()
        return order.with(
            "items" to items,
            "itemsCount" to items.size,
            "subtotal" to subtotal,
            "deliveryFee" to fee,
            "discountAmount" to discount,
            "tipAmount" to tip,
            "total" to total,
            "taxAmount" to taxAmount,
            "taxBreakdown" to mapOf(taxRateBp.toString() to taxAmount),
            "statusHistory" to (order["statusHistory"]
                ?: listOf(obj("status" to (order.str("status") ?: "pending"), "createdAt" to order.str("createdAt")))),
        )
    }

    fun unreadMessages(orderId: String): List<JsonObject> =
        messages.filter { it.str("orderId") == orderId && it.str("senderType") == "customer" && !it.has("readAt") }

    /** An order as served: stored fields plus the unread flag and the assigned driver's name. */
    fun orderView(order: JsonObject): JsonObject {
        val driver = order.str("assignedDriverId")?.let { drivers[it] }
        return order.with(
            "hasUnreadMessages" to unreadMessages(order.str("id").orEmpty()).isNotEmpty(),
            "assignedDriverName" to (driver?.str("name") ?: order.str("assignedDriverName")),
        )
    }

    fun order(id: String): JsonObject = orders[id] ?: notFound("Order $id")

    /** Sets [status] on the order, stamping updatedAt and its status history. */
    fun setOrderStatus(order: JsonObject, status: String, note: String?): JsonObject {
        val now = nowIso()
        val history = order.objs("statusHistory") + obj("status" to status, "note" to note, "createdAt" to now)
        return order.with("status" to status, "updatedAt" to now, "statusHistory" to history)
    }

    fun save(order: JsonObject): JsonObject {
        orders[order.str("id").orEmpty()] = order
        return order
    }

    companion object {
        private val TOKEN = Regex("""^@(now|today|ms)(?:([+-])(\d+)([smhd]))?$""")

        /**
         * Reads the seed: [file] if given, else the `spatula.apiStandIn.data` system property, else
         * `stubs/server/data.json` found from the working directory or from where this class was
         * loaded (both walked upwards, so a module run or a repo-root run both find it).
         */
        fun loadSeed(file: File?): JsonObject {
            val candidates = sequence {
                file?.let { yield(it) }
                System.getProperty("spatula.apiStandIn.data")?.let { yield(File(it)) }
                yieldAll(upwards(File(System.getProperty("user.dir")).absoluteFile))
                val codeSource = runCatching {
                    File(StandInState::class.java.protectionDomain.codeSource.location.toURI())
                }.getOrNull()
                codeSource?.let { yieldAll(upwards(it.absoluteFile)) }
            }
            val found = candidates.firstOrNull { it.isFile }
                ?: error("API stand-in: no data file (looked for stubs/server/data.json)")
            val root = Json.parseToJsonElement(found.readText()) as JsonObject
            return resolve(root, ZoneId.of(root.obj("store")?.str("timezone") ?: "Australia/Sydney")) as JsonObject
        }

        private fun upwards(start: File): Sequence<File> =
            generateSequence(start) { it.parentFile }.map { File(it, "stubs/server/data.json") }

        /**
         * Seed times are relative so the data stays current: "@now-25m" is an ISO instant,
         * "@today" / "@today+1d" a local date in the store's zone, "@ms-2m" epoch milliseconds.
         */
        private fun resolve(e: JsonElement, zone: ZoneId): JsonElement = when (e) {
            is JsonObject -> JsonObject(e.mapValues { resolve(it.value, zone) })
            is JsonArray -> JsonArray(e.map { resolve(it, zone) })
            is JsonPrimitive -> {
                val m = if (e.isString) TOKEN.matchEntire(e.content) else null
                if (m == null) {
                    e
                } else {
                    val (kind, sign, amount, unit) = m.destructured
                    val n = (amount.toLongOrNull() ?: 0L) * (if (sign == "-") -1 else 1)
                    val delta = when (unit) {
                        "s" -> Duration.ofSeconds(n)
                        "m" -> Duration.ofMinutes(n)
                        "h" -> Duration.ofHours(n)
                        "d" -> Duration.ofDays(n)
                        else -> Duration.ZERO
                    }
                    val at = Instant.now().truncatedTo(ChronoUnit.SECONDS).plus(delta)
                    when (kind) {
                        "today" -> JsonPrimitive(at.atZone(zone).toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE))
                        "ms" -> JsonPrimitive(at.toEpochMilli())
                        else -> JsonPrimitive(at.toString())
                    }
                }
            }
        }

        private fun byId(list: List<JsonObject>): LinkedHashMap<String, JsonObject> =
            LinkedHashMap<String, JsonObject>().apply { list.forEach { put(it.str("id").orEmpty(), it) } }
    }
}
