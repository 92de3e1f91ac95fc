package `is`.spatula.merchant.feature.orderdetail

/**
 * Bound function reference to [OrderDetailViewModel.sendReceipt].
 */
internal class SendReceiptFunction(private val receiver: OrderDetailViewModel) :
    (Boolean, String) -> Unit {
    /**
     * Forwards both arguments unchanged to sendReceipt on the bound view model.
     */
    override fun invoke(p1: Boolean, p2: String) {
        receiver.sendReceipt(p1, p2)
    }
}
