package `is`.spatula.merchant.feature.settings

/**
 * Steps of the fix-printer dialog. Only BtPermission and Found carry data; the rest are
 * singletons.
 */
internal sealed interface FixStep {
    data object Check : FixStep

    /** Bluetooth is off. */
    data object BtOff : FixStep

    /** Bluetooth permission is not granted. */
    data class BtPermission(val blocked: Boolean) : FixStep

    /** No paired Bluetooth printer. */
    data object BtNotPaired : FixStep

    /** A discovery pass is in flight. */
    data object Searching : FixStep

    /** The search came up empty. */
    data object NotFound : FixStep

    /** Candidate addresses were found. */
    data class Found(val addresses: List<String>) : FixStep

    data object Done : FixStep
}
