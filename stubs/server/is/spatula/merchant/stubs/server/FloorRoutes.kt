// Part of the API server stand-in (see ApiStandIn.kt): bookings, floor plans, tables and walk-ins.
package `is`.spatula.merchant.stubs.server

import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject

private val BOOKING_STATUSES = setOf("pending", "confirmed", "seated", "completed", "cancelled", "no_show")
private val ON_FLOOR = setOf("pending", "confirmed", "seated")

/** The time stamp each booking status sets. */
private val STAMP = mapOf(
    "confirmed" to "confirmedAt", "seated" to "seatedAt", "completed" to "completedAt",
    "cancelled" to "cancelledAt", "no_show" to "noshowAt",
)

private fun StandInState.booking(id: String): JsonObject = bookings[id] ?: notFound("Booking $id")
private fun StandInState.table(id: String): JsonObject = tables[id] ?: notFound("Table $id")

private fun StandInState.todaysBookingsAt(tableId: String): List<JsonObject> = bookings.values.filter {
    it.str("tableId") == tableId && it.str("bookingDate") == today().toString() && it.str("status") in ON_FLOOR
}

/** A table as the floor sees it now: occupied when a booking is seated at it, reserved when one is expected. */
private fun StandInState.tableStatus(tableId: String): String {
    val here = todaysBookingsAt(tableId)
    return when {
        here.any { it.str("status") == "seated" } -> "occupied"
        here.isNotEmpty() -> "reserved"
        else -> tables[tableId]?.str("status") ?: "available"
    }
}

private fun StandInState.setBookingStatus(b: JsonObject, status: String, reason: String?): JsonObject {
    if (status !in BOOKING_STATUSES) invalid("Unknown booking status $status", "INVALID_STATUS")
    // Only a completed, cancelled or no_show booking is locked; from pending, confirmed or seated
    // any of the six statuses is accepted, so a seated booking can even go back to pending.
    if (b.str("status") in setOf("completed", "cancelled", "no_show")) {
        throw ApiFail(409, "INVALID_TRANSITION", "Booking is already ${b.str("status")}")
    }
    var out = b.with("status" to status, "updatedAt" to nowIso())
    STAMP[status]?.let { out = out.with(it to nowIso()) }
    if (status == "cancelled") out = out.with("cancellationReason" to reason)
    bookings[b.str("id")!!] = out
    return out
}

internal fun floorRoutes(s: StandInState): List<Route> = listOf(
    Route("GET", "pos/bookings", null) { c ->
        val date = c.query("date") ?: s.today().toString()
        val statuses = c.query("status")?.split(',')?.map { it.trim() }?.toSet()
        val page = (c.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val limit = (c.query("limit")?.toIntOrNull() ?: 100).coerceIn(1, 500)
        val list = s.bookings.values.filter { it.str("bookingDate") == date && (statuses == null || it.str("status") in statuses) }
            .sortedBy { it.str("bookingTime") }
        obj("bookings" to list.drop((page - 1) * limit).take(limit), "page" to page, "limit" to limit)
    },
    Route("PATCH", "pos/bookings/{id}/status", "orders") { c ->
        s.setBookingStatus(s.booking(c.param("id")), c.body.reqStr("status"), c.body.str("reason"))
    },
    Route("GET", "foh/floor-plans", null) { _ ->
        s.floorPlans.values.sortedBy { it.int("sortOrder") ?: 0 }.map {
            obj("id" to it.str("id"), "name" to it.str("name"), "isDefault" to (it.bool("isDefault") ?: false), "sortOrder" to (it.int("sortOrder") ?: 0))
        }
    },
    Route("GET", "foh/floor-plans/{planId}/layout", null) { c ->
        val plan = s.floorPlans[c.param("planId")] ?: notFound("Floor plan ${c.param("planId")}")
        val positions = s.tables.values.filter { it.str("floorPlanId") == plan.str("id") }.map { t ->
            t.without("status", "floorPlanId").with("currentBookings" to s.todaysBookingsAt(t.str("id")!!).map { b ->
                obj("id" to b.str("id"), "tableId" to b.str("tableId"), "customerName" to b.str("customerName"),
                    "partySize" to b.int("partySize"), "bookingTime" to b.str("bookingTime"),
                    "seatingEndTime" to b.str("seatingEndTime"), "status" to b.str("status"), "bookingRef" to b.str("bookingRef"))
            })
        }
        obj("plan" to obj("id" to plan.str("id"), "name" to plan.str("name"), "isDefault" to (plan.bool("isDefault") ?: false),
            "sortOrder" to (plan.int("sortOrder") ?: 0)), "tables" to positions, "objects" to plan.objs("objects"))
    },
    Route("GET", "foh/tables", null) { _ ->
        s.tables.values.map { t ->
            obj("id" to t.str("id"), "name" to t.str("name"), "capacity" to t.int("capacity"),
                "status" to s.tableStatus(t.str("id")!!), "floorPlanId" to t.str("floorPlanId"))
        }
    },
    Route("POST", "foh/walk-in", "orders") { c ->
        val party = c.body.reqInt("partySize")
        if (party < 1) invalid("partySize must be at least 1")
        val table = c.body.str("tableId")?.let { s.table(it) }
        if (table != null && s.tableStatus(table.str("id")!!) == "occupied") {
            throw ApiFail(409, "TABLE_OCCUPIED", "${table.str("name")} is occupied")
        }
        val now = s.now().atZone(s.zone)
        // A walk-in is seated at once with a fixed 90-minute window, e.g. 19:05 to 20:35, and a
        // ref of W plus the booking count plus one, so W8 after seven bookings.
        val b = obj(
            "id" to s.nextId("bk"), "storeId" to s.store.str("id"), "tableId" to table?.str("id"), "tableName" to table?.str("name"),
            "bookingDate" to now.toLocalDate().toString(), "bookingTime" to now.format(DateTimeFormatter.ofPattern("HH:mm")),
            "seatingEndTime" to now.plusMinutes(90).format(DateTimeFormatter.ofPattern("HH:mm")),
            "partySize" to party, "status" to "seated", "source" to "walk_in", "bookingRef" to "W" + (s.bookings.size + 1),
            "customerName" to c.body.reqStr("customerName"), "customerPhone" to c.body.str("customerPhone")?.ifBlank { null },
            "seatedAt" to s.nowIso(), "createdAt" to s.nowIso(), "updatedAt" to s.nowIso(),
        )
        s.bookings[b.str("id")!!] = b
        Created(b)
    },
    Route("PATCH", "foh/bookings/{bookingId}/table", "orders") { c ->
        val b = s.booking(c.param("bookingId"))
        // The move checks only that the table exists, not whether another booking holds or
        // occupies it.
        val table = s.table(c.body.reqStr("tableId"))
        val out = b.with("tableId" to table.str("id"), "tableName" to table.str("name"), "updatedAt" to s.nowIso())
        s.bookings[b.str("id")!!] = out
        out
    },
)
