package `is`.spatula.merchant.core.preferences

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists the chosen Bluetooth print-speed preset and exposes it as a hot
 * [StateFlow] so changes are seen as soon as the merchant picks a preset.
 *
 * A preset is just `(bytesPerSecond, flowControl)`. Falls back to [DEFAULT]
 * when nothing (or an unknown name) is stored.
 */
@Singleton
class BtPrintSpeedPreferences @Inject constructor(
    @ApplicationContext context: Context,
) {
    /**
     * [rateBytesPerSec] is the pacing rate in bytes per second. [flowControl]
     * enables software flow control.
     */
    enum class Preset(val rateBytesPerSec: Int, val flowControl: Boolean) {
        SAFE(20_000, false),

        DEFAULT(30_000, false),

        FAST(45_000, false),

        /**
         * Same rate as Preset.DEFAULT, but with flow control on.
         */
        MAX(30_000, true),
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _preset = MutableStateFlow(load())
    val preset: StateFlow<Preset> = _preset.asStateFlow()

    fun current(): Preset = _preset.value

    fun setPreset(preset: Preset) {
        // The constant's name is what gets persisted, so renaming a Preset orphans stored choices.
        prefs.edit().putString(KEY_PRESET, preset.name).apply()
        _preset.value = preset
    }

    private fun load(): Preset {
        // Unqualified DEFAULT here is the companion's value, Preset.MAX, not the Preset.DEFAULT
        // entry.
        val stored = prefs.getString(KEY_PRESET, DEFAULT.name)
        // valueOf throws on an unknown name, and that is mapped to the companion DEFAULT (MAX).
        return runCatching { Preset.valueOf(stored ?: DEFAULT.name) }.getOrDefault(DEFAULT)
    }

    companion object {
        private const val PREFS_NAME = "bt_print_speed"
        private const val KEY_PRESET = "preset"
        val DEFAULT = Preset.MAX
    }
}
