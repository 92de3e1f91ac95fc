package `is`.spatula.merchant.feature.orderdetail

import com.stripe.android.payments.paymentlauncher.PaymentLauncher

/**
 * Hands the pending card action's client secret to Stripe so it can
 * drive the payment intent's next action.
 */
internal suspend fun handleNextActionForPendingCard(
    launcher: PaymentLauncher,
    action: OrderDetailViewModel.PendingCardAction,
) {
    // Only the client secret is handed over; Stripe looks up the payment intent from it.
    launcher.handleNextActionForPaymentIntent(action.clientSecret)
}
