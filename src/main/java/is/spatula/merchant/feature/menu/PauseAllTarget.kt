package `is`.spatula.merchant.feature.menu

/** Separate target for the category wide pause action. */
internal data class PauseAllTarget(
    val categoryName: String,
    val productIds: List<String>,
)
