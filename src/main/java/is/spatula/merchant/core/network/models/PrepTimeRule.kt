package `is`.spatula.merchant.core.network.models

/**
 * Process-wide flag telling whether the server rule is in use.
 *
 * @Volatile so reads from other threads see the latest write.
 */
object PrepTimeRule {
    /**
     * Starts false until set; volatile gives visibility but not atomic read-then-write updates.
     */
    @Volatile
    var serverRule: Boolean = false
}
