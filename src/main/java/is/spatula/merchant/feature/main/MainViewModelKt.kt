@file:JvmName("MainViewModelKt")

package `is`.spatula.merchant.feature.main

import java.time.Duration

private const val PRINTER_WATCH_INTERVAL_MS = 30_000L

/**
 * Ten minutes: 10 * 60 * 1000 = 600,000 ms.
 */
private const val PRINTER_WATCH_LIST_MAX_AGE_MS = 10 * 60 * 1_000L

private const val POLL_INTERVAL_MS = 15_000L

/**
 * Ninety seconds, equal to six poll intervals of 15 s.
 */
private const val STORE_STATUS_STALE_MS = 90_000L

private const val PRINTERS_CACHE_MS = 60_000L

private const val STATS_INTERVAL_MS = 60_000L

private const val TEST_ORDER_ID = "test-order"

internal val RECENT_ORDER_WINDOW: Duration = Duration.ofMinutes(5)

internal val DEFAULT_PICKUP_PRESETS = listOf(5, 10, 30)

internal val DEFAULT_DELIVERY_PRESETS = listOf(20, 40, 60)

internal val DEFAULT_DINE_IN_PRESETS = listOf(5, 10, 20)

// Keeps distinct presets between 1 and 180 minutes, sorted; uses the fallback when none remain.
internal fun List<Int>?.orPresetFallback(fallback: List<Int>): List<Int> =
    this
        ?.filter { it in 1..180 }
        ?.distinct()
        ?.sorted()
        ?.takeIf(List<Int>::isNotEmpty)
        ?: fallback

/**
 * Values are the service names as strings; insertion order is pickup, delivery, dine_in.
 */
internal val MainViewModel.UiState.enabledServices: Set<String>
    get() = buildSet {
        if (pickupEnabled) add("pickup")
        if (deliveryEnabled) add("delivery")
        if (dineInEnabled) add("dine_in")
    }
