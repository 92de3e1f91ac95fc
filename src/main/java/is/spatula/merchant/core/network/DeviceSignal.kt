package `is`.spatula.merchant.core.network

/**
 * A device-level signal, tagged with its [SignalKind].
 */
data class DeviceSignal(
    val kind: SignalKind,
)
