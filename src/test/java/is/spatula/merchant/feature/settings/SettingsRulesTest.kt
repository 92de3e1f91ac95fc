/*
 * Checks two date rules: how EodAutoPrintScheduler.nextTrigger picks today or tomorrow for an
 * HH:mm time, and how SettingsViewModel steps the end-of-day report date, where a null eodDate
 * stands for the store's today. The stepping test waits for each report load to land before it
 * moves again.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.scheduling.EodAutoPrintScheduler
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The daily alarm's next time and the end-of-day report's day stepping. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {

    private val graph = SettingsGraph()

    @After
    fun tearDown() = graph.shutdown()

    @Test
    fun theNextTriggerIsTodayWhileTheTimeIsAheadElseTomorrow() {
        // At 22:00:30, 23:15 is still ahead, so it triggers today; 07:30 has passed, so tomorrow;
        // 22:00 passed 30 seconds ago, so even the current minute rolls to tomorrow, with seconds
        // zeroed in every case.
        val now = ZonedDateTime.of(2026, 3, 10, 22, 0, 30, 0, ZoneId.of("Australia/Sydney"))
        assertEquals(now.withHour(23).withMinute(15).withSecond(0), EodAutoPrintScheduler.nextTrigger(now, "23:15"))
        assertEquals(now.plusDays(1).withHour(7).withMinute(30).withSecond(0), EodAutoPrintScheduler.nextTrigger(now, "07:30"))
        assertEquals(now.plusDays(1).withSecond(0), EodAutoPrintScheduler.nextTrigger(now, "22:00"))
    }

    @Test
    fun theReportStepsBackByDaysAndForwardNoFurtherThanTheStoresToday() {
        val vm = graph.viewModel()
        val today = LocalDate.now(ZoneId.of("Australia/Sydney"))
        // Moves, checks eodDate at once, then waits until loading stops and the loaded report's
        // date matches, with a null expected date meaning today's date string.
        fun step(move: () -> Unit, expected: LocalDate?) {
            move()
            assertEquals(expected, vm.uiState.value.eodDate)
            awaitMain { !vm.uiState.value.isEodLoading && vm.uiState.value.eodReport?.date == (expected ?: today).toString() }
        }
        awaitMain { !vm.uiState.value.isLoading }
        // Stepping forward from today leaves eodDate null: the report date never moves past the
        // store's today.
        vm.eodNextDay()
        assertNull(vm.uiState.value.eodDate)
        step(vm::eodPrevDay, today.minusDays(1))
        step(vm::eodPrevDay, today.minusDays(2))
        step(vm::eodNextDay, today.minusDays(1))
        step(vm::eodNextDay, null)
    }
}
