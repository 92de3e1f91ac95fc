package `is`.spatula.merchant.core.flags

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.models.FeatureFlagsDto
import `is`.spatula.merchant.core.network.models.PrepTimeRule
import `is`.spatula.merchant.core.network.safeApiCallSimple
import `is`.spatula.merchant.core.printing.PrinterDiscovery
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Server-controlled feature flags.
 *
 * Cache strategy:
 *   1. [current] StateFlow holds the latest in-memory value.
 *   2. SharedPreferences persists the JSON payload so a cold-start uses the
 *      last known flags until a fresh fetch lands.
 *   3. Hard-defaults baked into the DTO data class are used when nothing
 *      has been persisted yet.
 *
 * Refresh cadence: foreground 5-min TTL, background 2-min polling.
 *
 * On every refresh the values are forwarded into [PrepTimeRule] and
 * [PrinterDiscovery] so their synchronous consumers pick them up.
 */
@Singleton
class FeatureFlagsRepository @Inject constructor(
    private val api: ApiService,
    @ApplicationContext context: Context,
) {
    companion object {
        private const val TAG = "FeatureFlags"
        private const val PREFS_NAME = "feature_flags"
        private const val KEY_FLAGS = "last_flags"
        private const val TTL_MS = 300_000L // 5 min foreground TTL
        private const val REFRESH_MS = 2 * 60_000L // 2 min background polling

        private val json = Json {
            ignoreUnknownKeys = true
            // Nulls or unknown enum values for non-null fields take the property default instead
            // of failing the decode.
            coerceInputValues = true
            explicitNulls = false
            encodeDefaults = true
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pollJob: Job? = null

    private val mutex = Mutex()

    /**
     * prefs is declared above, so it is already set when loadSaved() runs here. applyStatics
     * pushes the persisted values to the helpers before any fetch completes.
     */
    private val _current = MutableStateFlow(loadSaved().also { applyStatics(it) })
    /** Always-defined flags. Starts from the persisted flags, or the
     *  hard-default DTO when none were saved. */
    val current: StateFlow<FeatureFlagsDto> = _current.asStateFlow()

    /** Last successful fetch timestamp. Drives foreground TTL. */
    private var fetchedAt: Long = 0L

    /**
     * Get the latest flags. If the cached value is older than the foreground
     * TTL, fetch a fresh copy. The returned data is always the current
     * in-memory value — never a half-loaded one.
     */
    suspend fun get(): FeatureFlagsDto {
        return mutex.withLock {
            // fetchedAt starts at 0, so the first get() always fetches. After that it fetches
            // again once 300_000 ms have passed since the last successful fetch.
            if (System.currentTimeMillis() - fetchedAt >= TTL_MS) {
                // The network call runs while the mutex is held, so concurrent get() calls wait
                // for one fetch instead of starting their own.
                fetchLocked()
            }
            _current.value
        }
    }

    /** Start background polling. Idempotent — calling twice is a no-op. */
    @Synchronized
    fun start() {
        if (pollJob != null) return
        pollJob = scope.launch {
            while (isActive) {
                // refreshNow() only launches the fetch and returns, so each loop pass waits
                // 120_000 ms after launching, not after the fetch finishes.
                refreshNow()
                delay(REFRESH_MS)
            }
        }
    }

    /** Fire-and-forget refresh. Safe to call from the UI thread. */
    fun refreshNow() {
        scope.launch {
            mutex.withLock { fetchLocked() }
        }
    }

    private suspend fun fetchLocked() {
        val response = safeApiCallSimple { api.getFeatureFlags() }
        // A failed fetch keeps the previous flags and leaves fetchedAt unchanged, so the next
        // get() tries again.
        val fresh = response.data ?: return
        fetchedAt = System.currentTimeMillis()
        if (fresh != _current.value) {
            Log.i(TAG, "Flags changed: $fresh")
        }
        _current.value = fresh
        applyStatics(fresh)
        // Persist for cold-start.
        runCatching {
            // The in-memory value is already updated. If encoding fails, only the cold-start copy
            // is lost.
            prefs.edit().putString(KEY_FLAGS, json.encodeToString(FeatureFlagsDto.serializer(), fresh)).apply()
        }
    }

    /**
     * Forward static-mutable rollout values into the helpers that consume them
     * synchronously. Done centrally so callers don't have to track which flag
     * governs which helper.
     */
    private fun applyStatics(flags: FeatureFlagsDto) {
        PrepTimeRule.serverRule = flags.merchantPrepTimeFallbackEnabled
        PrinterDiscovery.officeFilterOn = flags.merchantPrinterOfficeFilterEnabled
    }

    private fun loadSaved(): FeatureFlagsDto {
        // Missing or undecodable saved JSON falls back to the DTO defaults.
        val saved = prefs.getString(KEY_FLAGS, null) ?: return FeatureFlagsDto()
        return runCatching { json.decodeFromString(FeatureFlagsDto.serializer(), saved) }
            .getOrNull() ?: FeatureFlagsDto()
    }
}
