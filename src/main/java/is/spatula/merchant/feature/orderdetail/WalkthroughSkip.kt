/*
 * Returns the walkthrough manager's skip, bound to that instance, as a no-argument callback.
 */
package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.walkthrough.WalkthroughManager

internal fun walkthroughSkip(manager: WalkthroughManager): () -> Unit {
    return manager::skip
}
