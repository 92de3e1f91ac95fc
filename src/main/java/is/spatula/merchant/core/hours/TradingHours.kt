package `is`.spatula.merchant.core.hours

import `is`.spatula.merchant.core.network.models.OperatingHoursDto
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Works out trading times from a store's opening hours.
 *
 * Reads ONLY the store's standard weekly hours — [OperatingHoursDto] rows where
 * `service_type == null`.
 *
 * Overnight windows (close <= open, e.g. 19→02) are handled; a literal "00:00" close is
 * treated as midnight at the end of the day. All times are interpreted in the supplied
 * store [zone].
 */
object TradingHours {

    /**
     * Latest close ("HH:MM") among today's windows and yesterday's overnight windows that
     * end after [now], or null if there is none.
     */
    fun closingTimeToday(hours: List<OperatingHoursDto>, zone: ZoneId, now: Instant = Instant.now()): String? {
        val z = now.atZone(zone)
        val today = z.toLocalDate()
        val yesterday = today.minusDays(1)

        // Strictly after, so a window ending exactly at now is dropped.
        fun endsAfterNow(w: Window) = w.end(zone).isAfter(z)

        // At Tuesday 01:00, Monday's 19:00→02:00 is still running, so it counts towards today's
        // closing time.
        val candidates = windowsOn(hours, yesterday)
            .filter { it.overnight && endsAfterNow(it) } +
            windowsOn(hours, today).filter(::endsAfterNow)

        // Chosen by full end instant, but only the wall-clock close is returned.
        return candidates.maxByOrNull { it.end(zone) }?.close?.let(::format)
    }

    /**
     * Next moment the store opens strictly after [now] (store zone), looking up to seven days
     * ahead, or null if none is found.
     */
    fun nextOpening(hours: List<OperatingHoursDto>, zone: ZoneId, now: Instant = Instant.now()): Instant? {
        val z = now.atZone(zone)
        val today = z.toLocalDate()
        // Today's later windows count (split shifts); offset 7 checks the same weekday a week later.
        for (offset in 0..7) {
            val startZ = windowsOn(hours, today.plusDays(offset.toLong()))
                .map { it.start(zone) }
                .filter { it.isAfter(z) }
                .minByOrNull { it }
            if (startZ != null) return startZ.toInstant()
        }
        return null
    }

    /**
     * The next opening after [now] followed by the first opening of each later day, until
     * [count] are collected or 14 more days have been checked.
     */
    fun upcomingOpenings(
        hours: List<OperatingHoursDto>,
        zone: ZoneId,
        now: Instant = Instant.now(),
        count: Int = 3,
    ): List<Instant> {
        val first = nextOpening(hours, zone, now) ?: return emptyList()
        val out = mutableListOf(first)
        // Later days start the day after the first opening, so none of them repeat its date.
        var date = first.atZone(zone).toLocalDate().plusDays(1)
        val cutoff = date.plusDays(14)
        // The cutoff is inclusive, so the loop checks days first+1 through first+15. Days without
        // windows add nothing.
        while (out.size < count && !date.isAfter(cutoff)) {
            // This skips the check against now because every date here is after the first
            // opening's date.
            firstOpeningOn(hours, zone, date)?.let { out.add(it.toInstant()) }
            date = date.plusDays(1)
        }
        return out
    }

    /**
     * First store-hours opening on [date] or any of the following seven days (store zone),
     * strictly after [now].
     */
    fun firstOpeningOnOrAfter(
        hours: List<OperatingHoursDto>,
        zone: ZoneId,
        date: LocalDate,
        now: Instant = Instant.now(),
    ): Instant? {
        val z = now.atZone(zone)
        for (offset in 0..7) {
            val d = date.plusDays(offset.toLong())
            val earliest = windowsOn(hours, d)
                .map { it.start(zone) }
                .filter { it.isAfter(z) }
                .minByOrNull { it }
            if (earliest != null) return earliest.toInstant()
        }
        return null
    }

    private fun firstOpeningOn(
        hours: List<OperatingHoursDto>,
        zone: ZoneId,
        date: LocalDate,
    ): ZonedDateTime? = windowsOn(hours, date)
        .map { it.start(zone) }
        .minByOrNull { it }

    /**
     * True only when [instant] is exactly the minute a published window opens (store zone).
     */
    fun isOpeningInstant(
        hours: List<OperatingHoursDto>,
        zone: ZoneId,
        instant: Instant,
    ): Boolean {
        val z = instant.atZone(zone)
        // Any seconds or nanoseconds mean it is not a published opening minute.
        if (z.second != 0 || z.nano != 0) return false
        return windowsOn(hours, z.toLocalDate()).any { it.open == z.toLocalTime() }
    }

    private data class Window(val date: LocalDate, val open: LocalTime, val close: LocalTime) {
        /**
         * Equal open and close never reach here, so this is true only when close is before open,
         * or close is 00:00 (19:00→00:00 ends at the next day's midnight).
         */
        val overnight: Boolean get() = !close.isAfter(open)
        fun start(zone: ZoneId) = date.atTime(open).atZone(zone)
        /**
         * Overnight windows end on the following date: Monday 19:00→02:00 ends Tuesday 02:00.
         */
        fun end(zone: ZoneId) = (if (overnight) date.plusDays(1) else date).atTime(close).atZone(zone)
    }

    private fun windowsOn(hours: List<OperatingHoursDto>, date: LocalDate): List<Window> {
        // Monday (1) maps to 1 and Sunday (7) maps to 0.
        val today = dayIndex(date.dayOfWeek)
        return hours.mapNotNull { h ->
            // Standard weekly hours only.
            if (h.serviceType != null || h.isClosed || h.dayOfWeek != today) return@mapNotNull null
            val open = parse(h.openTime) ?: return@mapNotNull null
            val close = parse(h.closeTime) ?: return@mapNotNull null
            if (open == close) return@mapNotNull null // ambiguous stub row
            Window(date, open, close)
        }
    }

    /** 0 = Sunday … 6 = Saturday. */
    private fun dayIndex(d: DayOfWeek): Int = d.value % 7

    /** Accepts "HH:MM" or "HH:MM:SS"; maps bare "24:00" to midnight. */
    private fun parse(t: String?): LocalTime? {
        if (t == null) return null
        val parts = t.trim().split(":")
        val h = parts.getOrNull(0)?.toIntOrNull() ?: return null
        // A missing minute part reads as 0, so "9" gives 09:00. Any seconds part is ignored.
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        // This is checked before the range test, which would reject hour 24. "24:30" returns null.
        if (h == 24 && m == 0) return LocalTime.MIDNIGHT
        if (h !in 0..23 || m !in 0..59) return null
        return LocalTime.of(h, m)
    }

    private fun format(t: LocalTime): String = "%02d:%02d".format(t.hour, t.minute)
}
