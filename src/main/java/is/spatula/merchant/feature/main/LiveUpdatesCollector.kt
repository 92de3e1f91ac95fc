package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.DeviceSignal
import `is`.spatula.merchant.core.network.SignalKind
import kotlinx.coroutines.flow.FlowCollector

/** Live-update collector: while the device is paired, routes a signal to the matching refresh (orders or chats). */
internal class LiveUpdatesCollector(private val model: MainViewModel) : FlowCollector<DeviceSignal> {
    override suspend fun emit(signal: DeviceSignal) {
        // Signals arriving while unpaired are dropped, not queued for later.
        if (!model.deviceAuth.isPaired) return
        when (signal.kind) {
            // UNKNOWN kinds fall back to an order refresh; other kinds are ignored.
            SignalKind.ORDERS, SignalKind.UNKNOWN -> model.fetchPendingOrders()
            SignalKind.ORDER_CHAT -> model.fetchUnreadChats()
            else -> {}
        }
    }
}
