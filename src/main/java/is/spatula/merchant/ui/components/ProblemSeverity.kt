package `is`.spatula.merchant.ui.components

/**
 * Severity of a problem shown to the operator.
 */
enum class ProblemSeverity { ERROR, WARNING }
