package `is`.spatula.merchant.feature.takeover

/**
 * UI state for the Uber payment step. [costCents] is null while no cost is known.
 */
data class UberPaymentUi(
    val costCents: Int?,
    val loading: Boolean,
    val paying: Boolean,
    val error: String?,
    val billingMethod: String?,
)
