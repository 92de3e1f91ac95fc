package `is`.spatula.merchant.feature.menu

// Pauses each captured product id, one call per product through the bulk scope.
internal class PauseAllInCategoryAction(
    private val productIds: List<String>,
    private val model: MenuViewModel,
    private val pauseUntil: String,
    private val reason: String,
) : suspend (MenuViewModel.BulkScope) -> Unit {
    override suspend fun invoke(batch: MenuViewModel.BulkScope) {
        // Calls go to the batch in list order; an empty list issues none, and duplicates repeat.
        for (id in productIds) {
            batch.call(PauseCategoryProductCall(model, id, pauseUntil, reason))
        }
    }
}
