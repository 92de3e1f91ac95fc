package `is`.spatula.merchant.feature.orderdetail

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound function reference to [OrderDetailViewModel.sendReceipt].
 */
internal class SendReceiptFunction(receiver: OrderDetailViewModel) :
    FunctionReferenceImpl(2, receiver, OrderDetailViewModel::class.java, "sendReceipt", "sendReceipt(ZLjava/lang/String;)V", 0),
    (Boolean, String) -> Unit {
    /**
     * Forwards both arguments unchanged to sendReceipt on the bound view model.
     */
    override fun invoke(p1: Boolean, p2: String) {
        (receiver as OrderDetailViewModel).sendReceipt(p1, p2)
    }
}
