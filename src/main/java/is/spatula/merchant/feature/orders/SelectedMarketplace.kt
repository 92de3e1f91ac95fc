/*
 * Looks up the selected marketplace order by id; a null id or an absent key yields null.
 */
package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.MarketplaceOrderDto

private fun Map<String, MarketplaceOrderDto>.selectedMarketplace(selectedId: String?): MarketplaceOrderDto? = selectedId?.let { get(key = it) }
