package `is`.spatula.merchant.core.network

/** Kinds of signals pushed by the server. */
enum class SignalKind {
    ORDERS,

    ORDER_CHAT,

    STORE_STATUS,

    RECEIPT_DESIGN,

    /** Kind we don't recognise yet. */
    UNKNOWN,
}
