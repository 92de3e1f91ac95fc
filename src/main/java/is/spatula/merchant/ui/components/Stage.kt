package `is`.spatula.merchant.ui.components

/** The operational stage a row sits in. */
private enum class Stage { NEW, KITCHEN, READY, OUT, DONE }
