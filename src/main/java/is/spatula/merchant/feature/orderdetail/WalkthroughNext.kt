/*
 * Returns the walkthrough manager's next, bound to that instance, as a no-argument callback.
 */
package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.walkthrough.WalkthroughManager

internal fun walkthroughNext(manager: WalkthroughManager): () -> Unit {
    return manager::next
}
