/*
 * Checks TradingHours against a week of OperatingHoursDto rows in the Sydney zone, computing the
 * next opening and today's closing time.
 */
package `is`.spatula.merchant.core.hours

import `is`.spatula.merchant.core.network.models.OperatingHoursDto
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

class TradingHoursTest {

    private val zone = ZoneId.of("Australia/Sydney")

    // 2026-12-16 is a Wednesday (day index 3).
    private fun at(day: Int, hour: Int, minute: Int = 0): Instant =
        ZonedDateTime.of(2026, 12, day, hour, minute, 0, 0, zone).toInstant()

    /**
     * Split shifts on day 3, an overnight window on day 4, a day 5 marked closed despite having
     * hours, and a delivery-only window on day 6.
     */
    private val splitShift = listOf(
        OperatingHoursDto(dayOfWeek = 3, openTime = "11:00", closeTime = "14:00"),
        OperatingHoursDto(dayOfWeek = 3, openTime = "17:00", closeTime = "22:00"),
        OperatingHoursDto(dayOfWeek = 4, openTime = "11:00", closeTime = "02:00"),
        OperatingHoursDto(dayOfWeek = 5, isClosed = true, openTime = "11:00", closeTime = "22:00"),
        OperatingHoursDto(dayOfWeek = 6, openTime = "09:00", closeTime = "12:00", serviceType = "delivery"),
        OperatingHoursDto(dayOfWeek = 6, openTime = "10:00", closeTime = "16:00"),
    )

    @Test
    fun nextOpeningFindsTheLaterShiftTodayThenSkipsClosedDays() {
        assertEquals(at(16, 11), TradingHours.nextOpening(splitShift, zone, at(16, 8)))
        assertEquals(at(16, 17), TradingHours.nextOpening(splitShift, zone, at(16, 15)))
        // At 23:00, after the last shift, the next opening is the following day's 11:00.
        assertEquals(at(17, 11), TradingHours.nextOpening(splitShift, zone, at(16, 23)))
        // At noon on the Thursday, the Friday is closed, so the next opening is Saturday's 10:00,
        // not the delivery-only 09:00.
        assertEquals(at(19, 10), TradingHours.nextOpening(splitShift, zone, at(17, 12)))
    }

    @Test
    fun closingTimeTodayFollowsOvernightWindows() {
        assertEquals("22:00", TradingHours.closingTimeToday(splitShift, zone, at(16, 12)))
        // Friday at 01:00 still falls inside Thursday's 11:00 to 02:00 window, so 02:00 is
        // returned although Friday is closed.
        assertEquals("02:00", TradingHours.closingTimeToday(splitShift, zone, at(18, 1)))
    }
}
