package `is`.spatula.merchant.core.locale

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton that holds the current store's locale configuration.
 * Defaults to en-AU so formatting never breaks.
 */
@Singleton
class StoreLocaleHolder @Inject constructor() {
    /**
     * Starts at the default so collectors always have a value before any update.
     */
    private val _locale = MutableStateFlow(StoreLocale.default)
    val locale: StateFlow<StoreLocale> = _locale.asStateFlow()

    /**
     * StateFlow skips values equal to the current one. StoreLocale is a data class, so an update
     * with the same fields emits nothing.
     */
    fun update(storeLocale: StoreLocale) {
        _locale.value = storeLocale
    }
}
