/*
 * Waits 350 ms, then lets the walkthrough manager decide whether to auto-start the "order_detail"
 * walkthrough.
 */
package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.walkthrough.WalkthroughManager
import kotlinx.coroutines.delay

internal suspend fun autoStartWalkthrough(manager: WalkthroughManager) {
    delay(350)
    manager.maybeAutoStart("order_detail")
}
