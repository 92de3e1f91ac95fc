package `is`.spatula.merchant.ui.components

/**
 * Result of a manager-PIN gate. [Rejected.reason] may be null.
 */
sealed class ManagerPinResult {
    /** Manager approved. [pinVerificationToken] defaults to an empty string. */
    data class Authorized(
        val pinVerificationToken: String = "",
    ) : ManagerPinResult()

    /**
     * Callers must handle a null reason, which means no message is given.
     */
    data class Rejected(val reason: String?) : ManagerPinResult()
}
