package `is`.spatula.merchant.core.printing

import android.util.Log
import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.safeApiCallSimple
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Looks up kitchen ingredient lines from the venue's menu.
 *
 * Uses the [ApiService.getMenuProducts] catalog and parses each menu item's
 * description, keeping only items flagged `printIngredientsOnPrep`.
 *
 * Description format: comma- or connector-separated list of ingredient names.
 * The connectors "and" / "und" / "&" are split on as well.
 *
 * The fetch is cached briefly; when a fetch fails, the previously cached result
 * is returned unchanged.
 */
@Singleton
class MenuIngredientsRepository @Inject constructor(
    private val api: ApiService,
) {
    /**
     * Callers queue on this lock, so a stale cache triggers one fetch and the rest wait and reuse
     * its result.
     */
    private val mutex = Mutex()
    private var cache: Map<String, List<String>> = emptyMap()
    private var fetchedAtMs: Long = 0L

    /**
     * Lowercased menu-item name → ingredient lines, containing only items flagged
     * `printIngredientsOnPrep`. Empty until a menu fetch has succeeded.
     */
    suspend fun ingredientsByProductName(forceRefresh: Boolean = false): Map<String, List<String>> =
        mutex.withLock {
            val now = System.currentTimeMillis()
            // An empty map never counts as cached, so a menu with no flagged items is fetched
            // again on every call.
            if (!forceRefresh && cache.isNotEmpty() && now - fetchedAtMs < TTL_MS) {
                return@withLock cache
            }
            val result = safeApiCallSimple { api.getMenuProducts() }
            val products = result.data
            if (result.success && products != null) {
                // Items whose trimmed, lowercased names match collapse into one key, and the later
                // item wins.
                cache = products
                    .asSequence()
                    .filter { it.printIngredientsOnPrep }
                    .map { it.name.trim().lowercase() to parseIngredients(it.description) }
                    .filter { it.first.isNotEmpty() && it.second.isNotEmpty() }
                    .toMap()
                // The TTL runs from when the request started, not when it returned.
                fetchedAtMs = now
            } else {
                // The cache and timestamp stay unchanged, so callers keep the old map and the next
                // call retries.
                Log.w(TAG, "Menu fetch for ingredients failed: ${result.error?.displayMessage}")
            }
            cache
        }

    companion object {
        private const val TAG = "MenuIngredients"

        /** How long a menu fetch is reused. */
        private const val TTL_MS = 5 * 60 * 1000L

        /** Connectors that, like commas, separate one ingredient from the next. */
        private val CONNECTORS = listOf(
            Regex("""\s+and\s+""", RegexOption.IGNORE_CASE),
            Regex("""\s+und\s+""", RegexOption.IGNORE_CASE),
            Regex("""\s+&\s+"""),
        )

        /**
         * Split a free-text menu description into individual ingredient lines.
         * Commas and the connectors "and" / "und" / "&" each separate a component.
         */
        fun parseIngredients(description: String?): List<String> {
            if (description.isNullOrBlank()) return emptyList()
            var normalized: String = description
            for (connector in CONNECTORS) {
                // The whitespace keeps words like "Sandwich" intact, so "Tomato and Basil &
                // Mozzarella" gives "Tomato", "Basil" and "Mozzarella".
                normalized = normalized.replace(connector, ", ")
            }
            return normalized
                .split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }
    }
}
