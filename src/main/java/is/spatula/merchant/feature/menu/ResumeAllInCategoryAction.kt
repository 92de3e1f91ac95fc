package `is`.spatula.merchant.feature.menu

// Resumes each captured product id, one call per product through the bulk scope.
internal class ResumeAllInCategoryAction(
    private val productIds: List<String>,
    private val model: MenuViewModel,
) : suspend (MenuViewModel.BulkScope) -> Unit {
    override suspend fun invoke(batch: MenuViewModel.BulkScope) {
        // One resume call per id, in list order; an empty list issues none.
        for (id in productIds) {
            batch.call(ResumeProductCall(model, id))
        }
    }
}
