package `is`.spatula.merchant.feature.orderdetail

import java.time.Instant

/**
 * Áætlaður komutími bílstjóra: [at] er tíminn og [late] segir hvort hann sé seinn.
 */
data class CourierEta(val at: Instant, val late: Boolean)
