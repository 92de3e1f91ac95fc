package `is`.spatula.merchant.ui.components

/** The operational stage a row sits in. */
internal enum class Stage { NEW, KITCHEN, READY, OUT, DONE }
