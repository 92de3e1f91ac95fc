/*
 * Groups the store, template, order, language and paper width into one immutable value for receipt
 * rendering. Nothing here checks lang or paperWidth.
 */
package `is`.spatula.merchant.core.printing.receipt

data class ReceiptRenderInput(
    val store: ReceiptStore,
    val template: ReceiptTemplate,
    val order: ReceiptOrder,
    val lang: String,
    val paperWidth: String,
)
