package `is`.spatula.merchant.core.preferences

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists which sections of the end-of-day Z-report to include when printing.
 *
 * All sections default to `true`. Toggling a value immediately writes to
 * SharedPreferences and emits a new [EodPrintConfig] on [config].
 */
@Singleton
class EodPrintPreferences @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _config = MutableStateFlow(read())
    val config: StateFlow<EodPrintConfig> = _config.asStateFlow()

    /**
     * Reads SharedPreferences directly instead of the StateFlow. After setSection both agree.
     */
    fun current(): EodPrintConfig = read()

    fun setSection(section: EodSection, enabled: Boolean) {
        prefs.edit().putBoolean(section.key, enabled).apply()
        // apply() updates the in-memory preferences at once, so read() already sees the new value.
        _config.value = read()
    }

    /**
     * A missing key yields true, matching the EodPrintConfig defaults.
     */
    private fun read(): EodPrintConfig = EodPrintConfig(
        summary = prefs.getBoolean(EodSection.Summary.key, true),
        revenue = prefs.getBoolean(EodSection.Revenue.key, true),
        payment = prefs.getBoolean(EodSection.Payment.key, true),
        orderTypes = prefs.getBoolean(EodSection.OrderTypes.key, true),
        topSellers = prefs.getBoolean(EodSection.TopSellers.key, true),
        busiestHour = prefs.getBoolean(EodSection.BusiestHour.key, true),
    )

    companion object {
        private const val PREFS_NAME = "eod_print"
    }
}
