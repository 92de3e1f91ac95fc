/*
 * Wraps OrderDetailViewModel as a plain (Boolean, String) -> Unit, so it can be passed as a
 * receipt-sending callback.
 */
package `is`.spatula.merchant.feature.orderdetail

/**
 * Bound function reference to [OrderDetailViewModel.sendReceipt].
 */
internal class SendReceiptFunction(private val receiver: OrderDetailViewModel) :
    (Boolean, String) -> Unit {
    override fun invoke(toCustomer: Boolean, address: String) {
        receiver.sendReceipt(toCustomer, address)
    }
}
