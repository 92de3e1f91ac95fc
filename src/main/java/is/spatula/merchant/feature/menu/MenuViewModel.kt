package `is`.spatula.merchant.feature.menu

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.models.ApiError
import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MenuCategoryDto
import `is`.spatula.merchant.core.network.models.MenuModifierDto
import `is`.spatula.merchant.core.network.models.MenuModifierGroupDto
import `is`.spatula.merchant.core.network.models.MenuProductDto
import `is`.spatula.merchant.core.network.models.MenuVariantDto
import `is`.spatula.merchant.core.network.models.PauseProductRequest
import `is`.spatula.merchant.core.network.models.PauseSizeRequest
import `is`.spatula.merchant.core.network.models.ResumeSizeRequest
import `is`.spatula.merchant.core.network.safeApiCallSimple
import `is`.spatula.merchant.core.ui.ActionFailures
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class MenuViewModel @Inject constructor(
    private val app: Application,
    internal val api: ApiService,
    private val actionFailures: ActionFailures,
) : ViewModel() {

    // Resolve a product name from the loaded menu for error toasts.
    private fun productName(productId: String): String =
        _uiState.value.products.firstOrNull { it.id == productId }?.name.orEmpty()

    // Every MENU action failure toast carries a Retry that re-runs the action.
    private fun reportMenuFailure(error: ApiError?, body: String, retry: () -> Unit) {
        actionFailures.report(error, body, retry)
    }

    data class UiState(
        val products: List<MenuProductDto> = emptyList(),
        val categories: List<MenuCategoryDto> = emptyList(),
        val isLoading: Boolean = true,
        val isRefreshing: Boolean = false,
        val error: String? = null,
        val searchQuery: String = "",
        val addonSearchQuery: String = "",
        val expandedCategories: Set<String> = emptySet(),
        val pausingProductId: String? = null,
        val pausingVariantKey: String? = null, // "productId:variantId"
        val pausingSizeKey: String? = null, // "categoryId:sizeName"
        val pausingModifierId: String? = null, // modifier id
        val isSaving: Boolean = false, // bulk Pause/Resume All
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    // Products searched and grouped by category, derived off `uiState` and only updated while watched.
    val filteredProducts: StateFlow<Map<String, List<MenuProductDto>>> = uiState
        .map { state ->
            val query = state.searchQuery.trim()
            state.products
                .filter { query.isEmpty() || it.name.contains(query, ignoreCase = true) }
                .groupBy { it.categoryId.ifEmpty { "uncategorised" } }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    // Add-on groups across all products, one entry per group with the number of products using it.
    data class AddonGroup(val group: MenuModifierGroupDto, val productCount: Int)

    val addonGroups: StateFlow<List<AddonGroup>> = uiState
        .map { state ->
            val query = state.addonSearchQuery.trim()
            state.products
                .flatMap { it.modifierGroups }
                .filter { it.modifiers.isNotEmpty() }
                .groupBy { it.id }
                .map { (_, groups) -> AddonGroup(groups.first(), groups.size) }
                .filter { query.isEmpty() || it.group.name.contains(query, ignoreCase = true) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init {
        fetchMenu()
    }

    fun fetchMenu() {
        viewModelScope.launch {
            // Only show the full-screen skeleton on the very first load. Once we have products,
            // re-fetches update in-place so the menu never flashes back to a shimmer.
            _uiState.update { it.copy(isLoading = it.products.isEmpty()) }

            // The calls run one after the other, products first. When both fail, the message below
            // prefers the products error.
            val productsResult = safeApiCallSimple { api.getMenuProducts() }
            val catsResult = safeApiCallSimple { api.getMenuCategories() }

            // Both calls must succeed with data before anything is applied. If only one loads, the
            // other result is discarded and the failure branch runs.
            if (productsResult.success && productsResult.data != null &&
                catsResult.success && catsResult.data != null
            ) {
                val cats = catsResult.data.sortedBy { it.sortOrder }
                // Expand them all — an existing set keeps what the merchant collapsed.
                val carried = _uiState.value.expandedCategories
                // A non-empty set carries over untouched. If the merchant has collapsed every
                // category, the set is empty and the next load expands them all again.
                val expanded = if (carried.isNotEmpty()) carried else {
                    // "uncategorised" must match the fallback key used in filteredProducts, or
                    // products without a category start collapsed.
                    cats.map { it.id }.toSet() + "uncategorised"
                }
                _uiState.update {
                    it.copy(
                        products = productsResult.data,
                        categories = cats,
                        isLoading = false,
                        isRefreshing = false,
                        error = null,
                        expandedCategories = expanded,
                    )
                }
            } else {
                val msg = productsResult.error?.displayMessage
                    ?: catsResult.error?.displayMessage
                    ?: app.getString(R.string.error_failed_load_menu)
                // Keep showing the existing menu if we have one. Only surface the full error
                // state on a first load, when there's nothing to show.
                if (_uiState.value.products.isEmpty()) {
                    // A failed first load clears the skeleton and shows the message. Later
                    // failures only stop the pull-to-refresh indicator and keep the menu on
                    // screen, with no message.
                    _uiState.update { it.copy(isLoading = false, isRefreshing = false, error = msg) }
                } else {
                    _uiState.update { it.copy(isRefreshing = false) }
                }
            }
        }
    }

    fun setSearchQuery(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
    }

    fun setAddonSearchQuery(query: String) {
        _uiState.update { it.copy(addonSearchQuery = query) }
    }

    fun toggleCategory(categoryId: String) {
        _uiState.update { state ->
            val newSet = state.expandedCategories.toMutableSet()
            if (newSet.contains(categoryId)) newSet.remove(categoryId) else newSet.add(categoryId)
            state.copy(expandedCategories = newSet)
        }
    }

    // Pause / Resume flow with optional reason
    fun pauseProduct(productId: String, pauseUntil: String, reason: String? = null) {
        viewModelScope.launch {
            _uiState.update { it.copy(pausingProductId = productId) }

            val result = safeApiCallSimple {
                api.pauseProduct(productId, PauseProductRequest(pauseUntil, reason))
            }

            // A success with null data is treated as a failure: the product list is untouched and
            // a toast is shown.
            if (result.success && result.data != null) {
                val updated = result.data
                _uiState.update { state ->
                    state.copy(
                        products = state.products.map { if (it.id == productId) updated else it },
                        // spinner clears the moment the pause confirms — no fixed delay,
                        // so the toggle is available for the next action immediately
                        pausingProductId = null,
                    )
                }
            } else {
                _uiState.update { it.copy(pausingProductId = null) }
                reportMenuFailure(
                    result.error,
                    app.getString(R.string.menu_pause_failed, productName(productId)),
                ) { pauseProduct(productId, pauseUntil, reason) }
            }
        }
    }

    fun resumeProduct(productId: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(pausingProductId = productId) }

            val result = safeApiCallSimple {
                api.resumeProduct(productId)
            }

            if (result.success && result.data != null) {
                val updated = result.data
                _uiState.update { state ->
                    state.copy(
                        products = state.products.map { if (it.id == productId) updated else it },
                        // spinner clears the moment the resume confirms — no fixed delay,
                        // so the toggle is available for the next action immediately
                        pausingProductId = null,
                    )
                }
            } else {
                _uiState.update { it.copy(pausingProductId = null) }
                reportMenuFailure(
                    result.error,
                    app.getString(R.string.menu_resume_failed, productName(productId)),
                ) { resumeProduct(productId) }
            }
        }
    }

    // --- Single drink-size (variant) pause / resume ------------------------
    // The server's updated variant replaces the local one in `products`.

    fun pauseVariant(productId: String, variantId: String, pauseUntil: String) {
        runVariant(productId, variantId) {
            api.pauseVariant(productId, variantId, PauseProductRequest(pauseUntil))
        }
    }

    fun resumeVariant(productId: String, variantId: String) {
        runVariant(productId, variantId) { api.resumeVariant(productId, variantId) }
    }

    // Shared pause/resume for the Sizes card: set the spinner, swap the server's variant into
    // `products` after a minimum dwell (450ms), surface failure.
    private fun runVariant(
        productId: String,
        variantId: String,
        call: suspend () -> ApiResponse<MenuVariantDto>,
    ) {
        viewModelScope.launch {
            // Same "productId:variantId" format the UI compares against pausingVariantKey.
            _uiState.update { it.copy(pausingVariantKey = "$productId:$variantId") }
            val start = System.currentTimeMillis()
            val result = safeApiCallSimple(call)
            // Keep the spinner visible for a minimum dwell.
            val remaining = 450 - (System.currentTimeMillis() - start)
            if (remaining > 0) delay(remaining)
            _uiState.update { state ->
                val products = if (result.success && result.data != null) {
                    val updated = result.data
                    state.products.map { p ->
                        if (p.id != productId) p
                        else p.copy(variants = p.variants.map { if (it.id == variantId) updated else it })
                    }
                } else {
                    state.products
                }
                state.copy(pausingVariantKey = null, products = products)
            }
            if (!result.success) {
                reportMenuFailure(result.error, app.getString(R.string.menu_change_failed)) {
                    // Retry re-invokes the captured call, so the original pauseUntil is sent
                    // again.
                    runVariant(productId, variantId, call)
                }
            }
        }
    }

    // --- Single modifier-option pause / resume ----------------------------

    fun pauseModifier(modifierId: String, pauseUntil: String) {
        runModifier(modifierId) {
            api.pauseModifier(modifierId, PauseProductRequest(pauseUntil))
        }
    }

    fun resumeModifier(modifierId: String) {
        runModifier(modifierId) { api.resumeModifier(modifierId) }
    }

    // Shared pause/resume for the Add-ons card: set the spinner, refetch on success, surface failure.
    private fun runModifier(
        modifierId: String,
        call: suspend () -> ApiResponse<MenuModifierDto>,
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(pausingModifierId = modifierId) }
            val start = System.currentTimeMillis()
            val result = safeApiCallSimple(call)
            // The reload runs before the dwell is measured, so its time counts toward the 450ms
            // and the spinner stays up until it finishes.
            if (result.success) {
                // Refetch products so the modifier's pause fields update (the MenuModifierDto response isn't merged into the cached products).
                reloadMenuProducts()
            }
            // Keep the spinner visible for a minimum dwell.
            val remaining = 450 - (System.currentTimeMillis() - start)
            if (remaining > 0) delay(remaining)
            _uiState.update { it.copy(pausingModifierId = null) }
            if (!result.success) {
                reportMenuFailure(result.error, app.getString(R.string.menu_change_failed)) {
                    runModifier(modifierId, call)
                }
            }
        }
    }

    // --- Bulk size pause / resume -----------------------------------------
    fun pauseSizeInCategory(categoryId: String, sizeName: String, pauseUntil: String) {
        viewModelScope.launch {
            // Same "categoryId:sizeName" key format noted in UiState. Bulk size actions have no
            // minimum dwell.
            _uiState.update { it.copy(pausingSizeKey = "$categoryId:$sizeName") }
            val result = safeApiCallSimple {
                api.pauseSizeInCategory(categoryId, PauseSizeRequest(sizeName, pauseUntil))
            }
            if (result.success) {
                reloadMenuProducts()
            } else {
                reportMenuFailure(result.error, app.getString(R.string.menu_change_failed)) {
                    pauseSizeInCategory(categoryId, sizeName, pauseUntil)
                }
            }
            // The spinner clears only after the reload or the failure report, so the card never
            // shows the old state without a spinner.
            _uiState.update { it.copy(pausingSizeKey = null) }
        }
    }

    fun resumeSizeInCategory(categoryId: String, sizeName: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(pausingSizeKey = "$categoryId:$sizeName") }
            val result = safeApiCallSimple { api.resumeSizeInCategory(categoryId, ResumeSizeRequest(sizeName)) }
            if (result.success) {
                reloadMenuProducts()
            } else {
                reportMenuFailure(result.error, app.getString(R.string.menu_change_failed)) {
                    resumeSizeInCategory(categoryId, sizeName)
                }
            }
            _uiState.update { it.copy(pausingSizeKey = null) }
        }
    }

    // --- Bulk category pause / resume --------------------------------------
    //
    // Each product in the category is paused/resumed in turn; after they all
    // settle, `products` is reloaded so every card reflects the server state.

    // Counts failed calls of a bulk run and keeps the last error.
    internal class BulkScope {
        var failed = 0
        var lastError: ApiError? = null

        /**
         * Failures are counted, not thrown, so a bulk loop carries on past a failed item. Each
         * failure overwrites lastError, so the last one wins.
         */
        suspend fun <T> call(block: suspend () -> ApiResponse<T>): ApiResponse<T> {
            val result = safeApiCallSimple(block)
            if (!result.success) {
                failed++
                lastError = result.error
            }
            return result
        }
    }

    // Runs a bulk action across its products, reloads, then holds the spinner for a
    // minimum dwell. Failures aren't swallowed: the count is raised so the failure
    // toast reports them.
    private fun bulkSave(ops: suspend BulkScope.() -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true) }
            val start = System.currentTimeMillis()
            val scope = BulkScope()
            // Calls run one at a time in loop order. Nothing runs concurrently.
            scope.ops()
            // The reload happens even when every call failed, so successes from a partial run
            // still show.
            reloadMenuProducts() // everything settled (or counted failed) — show the real state
            val remaining = 450L - (System.currentTimeMillis() - start)
            if (remaining > 0) delay(remaining)
            _uiState.update { it.copy(isSaving = false) }
            if (scope.failed > 0) {
                // Pluralised failure count, reported with the last captured error.
                val body = app.resources.getQuantityString(
                    R.plurals.menu_bulk_failed, scope.failed, scope.failed)
                // Retry reruns the whole batch, including items that already succeeded. Batches
                // that read the snapshot inside ops pick up the reloaded state at that point.
                reportMenuFailure(scope.lastError, body) { bulkSave(ops) }
            }
        }
    }

    fun pauseAllInCategory(productIds: List<String>, pauseUntil: String, reason: String? = null) {
        bulkSave {
            for (productId in productIds) {
                call { api.pauseProduct(productId, PauseProductRequest(pauseUntil, reason)) }
            }
        }
    }

    fun resumeAllInCategory(productIds: List<String>) {
        bulkSave {
            for (productId in productIds) {
                call { api.resumeProduct(productId) }
            }
        }
    }

    // The paused-item names the banner can surface ("Double Espresso", "Latte").
    // Same traversal as the resume-all, read off the current snapshot.
    fun pausedNames(): List<String> = buildList {
        for (product in _uiState.value.products) {
            if (productPaused(product)) {
                add(product.name)
            } else {
                // Variants of a paused product are not listed separately. Resuming the product is
                // treated as covering them, matching resumeAllPaused.
                for (variant in product.variants.filter { variantPaused(it) }) {
                    add("${product.name} · ${variant.name}")
                }
            }
        }
    }

    // Resume every paused product + drink size, live off the current snapshot
    // (products AND sizes).
    fun resumeAllPaused() {
        bulkSave {
            // The snapshot is read when the batch runs, including on retry, not when this function
            // is called.
            for (product in _uiState.value.products) {
                if (productPaused(product)) {
                    call { api.resumeProduct(product.id) }
                } else {
                    // Same traversal as pausedNames, so each listed name corresponds to exactly
                    // one resume call.
                    for (variant in product.variants.filter { variantPaused(it) }) {
                        call { api.resumeVariant(product.id, variant.id) }
                    }
                }
            }
        }
    }

    // --- Paused modifiers -------------------------------------------------

    // The paused modifier names the banner can list ("Extra Shot", "Oat Milk"),
    // deduped by modifier id across groups / products, reading the current
    // products snapshot. Ingredient-removal groups are skipped.
    fun pausedModifierNames(): List<String> {
        val seen = mutableSetOf<String>()
        val names = mutableListOf<String>()
        for (product in _uiState.value.products) {
            for (group in product.modifierGroups) {
                // Ingredient-removal groups are skipped here and in resumeAllPausedModifiers, so
                // the banner and the resume-all cover the same options.
                if (group.isIngredientRemoval) continue
                for (modifier in group.modifiers) {
                    // Only paused ids enter the set. add returns false for a repeat, so a modifier
                    // shared by several products is listed once.
                    if (modifierPaused(modifier) && seen.add(modifier.id)) {
                        names.add(modifier.name)
                    }
                }
            }
        }
        return names
    }

    // Resume every paused modifier option across all products, deduped by id
    // so each resume call is fired at most once. Reads the current products
    // snapshot. Ingredient-removal groups are skipped.
    fun resumeAllPausedModifiers() {
        bulkSave {
            val seen = mutableSetOf<String>()
            for (product in _uiState.value.products) {
                for (group in product.modifierGroups) {
                    if (group.isIngredientRemoval) continue
                    for (modifier in group.modifiers) {
                        if (!modifierPaused(modifier)) continue
                        // A shared modifier is resumed by one call, since the server holds a
                        // single state per modifier id.
                        if (seen.add(modifier.id)) {
                            call { api.resumeModifier(modifier.id) }
                        }
                    }
                }
            }
        }
    }

    // Re-fetch products so linked size/modifier side-effects show up.
    private suspend fun reloadMenuProducts() {
        // On failure the cached products are kept and nothing is reported. Callers surface their
        // own errors.
        val refresh = safeApiCallSimple { api.getMenuProducts() }
        if (refresh.success && refresh.data != null) {
            // Only products are replaced. Categories and the expanded set are left as they are.
            _uiState.update { it.copy(products = refresh.data) }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true) }
            // fetchMenu launches its own coroutine and clears isRefreshing on both its success and
            // failure paths.
            fetchMenu()
        }
    }
}

/**
 * A product counts as paused when it is inactive or has a soldOutUntil time.
 */
internal fun productPaused(p: MenuProductDto): Boolean =
    !p.isActive || p.soldOutUntil != null

internal fun variantPaused(v: MenuVariantDto): Boolean =
    v.pausedUntil != null || !v.isActive

internal fun modifierPaused(m: MenuModifierDto): Boolean =
    m.pausedUntil != null || !m.isActive

