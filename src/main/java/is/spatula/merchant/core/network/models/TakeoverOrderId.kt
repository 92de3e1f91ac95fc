package `is`.spatula.merchant.core.network.models

import `is`.spatula.merchant.core.network.models.OrderDto

/**
 * Which order id to fetch for takeover.
 *
 * @param incomingFull The incoming-flow current full row, or null.
 * @param allFull The union-flow full row, or null. Tried after incoming.
 */
internal fun takeoverOrderId(
    incomingFull: OrderDto?,
    allFull: OrderDto?,
): String? = incomingFull?.id ?: allFull?.id
