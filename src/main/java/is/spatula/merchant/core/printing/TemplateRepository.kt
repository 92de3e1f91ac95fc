package `is`.spatula.merchant.core.printing

import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.LiveUpdatesClient
import `is`.spatula.merchant.core.network.SignalKind
import `is`.spatula.merchant.core.network.models.ReceiptConfigDto
import `is`.spatula.merchant.core.network.models.ReceiptTemplateResponse
import `is`.spatula.merchant.core.network.models.StoreDto
import `is`.spatula.merchant.core.network.safeApiCallSimple
import `is`.spatula.merchant.core.printing.receipt.ReceiptStore
import `is`.spatula.merchant.core.printing.receipt.ReceiptTemplate

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-memory TTL cache for the merchant's receipt template + store info.
 *
 *   - Template config: 5-minute TTL.
 *   - Store info: same TTL, kept in its own cache slot.
 *
 * On fetch failure, retains the previous cached value if any; if no cache
 * exists, returns null/defaults.
 * [invalidate] marks all caches stale and is called on `RECEIPT_DESIGN`
 * signals from [LiveUpdatesClient].
 */
@Singleton
class TemplateRepository @Inject constructor(
    private val api: ApiService,
    liveUpdates: LiveUpdatesClient,
) {
    private val refreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val mutex = Mutex()
    private var cachedConfig: ReceiptConfigDto? = null
    private var cachedAt: Long = 0L
    private var enabled: Boolean = false
    private var cachedDefaultRenderMode: String = "image"

    private var cachedStore: StoreDto? = null
    private var storeAt: Long = 0L

    // Template id → render mode, built from the whole template list.
    private var cachedTemplateModes: Map<String, String> = emptyMap()
    private var templateModesAt: Long = 0L
    private val templateModesMutex = Mutex()

    // Id of the template named "Default". Refreshed together with
    // [cachedTemplateModes] since both come from the template list.
    private var cachedDefaultTemplateId: String? = null

    private val onDeviceMutex = Mutex()
    private var cachedOnDevice: OnDeviceTemplate? = null
    private var onDeviceAt: Long = 0L

    init {
        refreshScope.launch {
            liveUpdates.signals.collect { signal ->
                if (signal.kind == SignalKind.RECEIPT_DESIGN) {
                    invalidate()
                    runCatching { get() } // re-fetch template config
                    runCatching { getOnDeviceTemplate() } // re-fetch on-device template
                    runCatching { defaultTemplateId() } // re-fetch default template id
                }
            }
        }
    }

    /**
     * Fetches the store's receipt template + flags. Returns null if the
     * fetch failed and there's no previous cache.
     */
    suspend fun get(): ReceiptConfigDto? = mutex.withLock {
        val now = System.currentTimeMillis()
        if (cachedAt > 0L && now - cachedAt < TTL_MS) return@withLock cachedConfig

        val response = safeApiCallSimple { api.getReceiptTemplate() }
        if (response.success && response.data != null) {
            enabled = response.data.enabled
            cachedConfig = response.data.config
            cachedDefaultRenderMode = response.data.renderMode
            cachedAt = now
        } else {
            // Keep the last cached config. On a first failure, start the TTL
            // window anyway so the fetch isn't retried on every call.
            if (cachedAt == 0L) cachedAt = now
        }
        cachedConfig
    }

    suspend fun getStoreName(): String? = getStoreInfo().name

    /**
     * Fetches the store's name + retail context (currency / country / locale
     * / timezone). Same TTL behaviour as [get] — returns cached values on
     * fetch failure; falls back to fixed defaults when no fetch has ever
     * succeeded.
     */
    suspend fun getStoreInfo(): StoreInfo {
        return mutex.withLock {
            val now = System.currentTimeMillis()
            if (storeAt > 0L && now - storeAt < TTL_MS && cachedStore != null) {
                val s = cachedStore!!
                return StoreInfo(s.name, s.currency, s.country, s.locale, s.timezone)
            }
            val response = safeApiCallSimple { api.getStore() }
            if (response.success && response.data != null) {
                cachedStore = response.data
                storeAt = now
                return StoreInfo(
                    response.data.name,
                    response.data.currency,
                    response.data.country,
                    response.data.locale,
                    response.data.timezone,
                )
            }
            if (storeAt == 0L) storeAt = now
            cachedStore?.let {
                return StoreInfo(it.name, it.currency, it.country, it.locale, it.timezone)
            }
            // Last resort: empty name with Australian defaults.
            return StoreInfo("", "AUD", "AU", "en-AU", "Australia/Sydney")
        }
    }

    /**
     * Returns the render mode stored for [templateId], or "image" when the
     * template is not in the cached template list.
     *
     * Pass null to ask for the *default* render mode (which the server
     * exposes via [ReceiptTemplateResponse.renderMode]).
     *
     * TTL-cached against the same [TTL_MS] window as [get]; the index is
     * built from the whole template list.
     */
    suspend fun renderModeFor(templateId: String?): String {
        if (templateId == null) {
            // The default render mode comes with the template config fetched by [get].
            get()
            return cachedDefaultRenderMode
        }
        templateModesMutex.withLock {
            refreshTemplateListLocked()
            return cachedTemplateModes[templateId] ?: "image"
        }
    }

    /**
     * Returns the id of the store's template named "Default", or null when
     * no template has that name.
     */
    suspend fun defaultTemplateId(): String? {
        templateModesMutex.withLock {
            refreshTemplateListLocked()
            return cachedDefaultTemplateId
        }
    }

    private suspend fun refreshTemplateListLocked() {
        val now = System.currentTimeMillis()
        if (templateModesAt != 0L && now - templateModesAt < TTL_MS) return
        val response = safeApiCallSimple { api.getReceiptTemplates() }
        if (response.success && response.data != null) {
            cachedTemplateModes = response.data.templates.associate { it.id to it.renderMode }
            // The default template is identified by its name.
            cachedDefaultTemplateId = response.data.templates
                .firstOrNull { it.name == "Default" }
                ?.id
            templateModesAt = now
        } else if (templateModesAt == 0L) {
            templateModesAt = now
        }
    }

    /** Forces the next template, store, template-list and on-device fetches to hit the server. */
    suspend fun invalidate() {
        mutex.withLock {
            cachedAt = 0L
            storeAt = 0L
        }
        templateModesMutex.withLock {
            templateModesAt = 0L
        }
        onDeviceMutex.withLock {
            onDeviceAt = 0L
        }
    }

    // ── On-device render template ───────────────────────
    //
    // Fetches the template config, which carries the data shapes
    // (ReceiptTemplate + ReceiptStore) needed to render a receipt on-device.
    // Cached with the same TTL pattern as [get].

    /**
     * On-device render template bundle returned by
     * [TemplateRepository.getOnDeviceTemplate].
     */
    data class OnDeviceTemplate(
        val config: ReceiptTemplate,
        val store: ReceiptStore,
        val renderMode: String,
        /** Last-update timestamp from the server; opaque from the client's view. */
        val updatedAt: String?,
        /** Logo URL; null when none was returned. */
        val logoUrl: String? = null,
    )

    /**
     * Fetches the on-device render template + store bundle.
     *
     * Returns null when the fetch fails and no prior cache exists, or when
     * the server responds without a config or store.
     * On fetch failure after a successful prior fetch, returns the cached value.
     */
    suspend fun getOnDeviceTemplate(): OnDeviceTemplate? = onDeviceMutex.withLock {
        val now = System.currentTimeMillis()
        if (onDeviceAt > 0L && now - onDeviceAt < TTL_MS) return@withLock cachedOnDevice

        val response = safeApiCallSimple { api.getReceiptTemplateConfig() }
        val dto = response.data
        if (response.success && dto != null) {
            val cfg = dto.config
            val store = dto.store
            cachedOnDevice = if (cfg != null && store != null) {
                OnDeviceTemplate(
                    config = cfg,
                    store = store,
                    renderMode = dto.renderMode,
                    updatedAt = dto.updatedAt,
                    logoUrl = dto.logoUrl,
                )
            } else {
                null
            }
            onDeviceAt = now
        } else if (onDeviceAt == 0L) {
            onDeviceAt = now
        }
        cachedOnDevice
    }

    companion object {
        private const val TTL_MS = 5 * 60 * 1000L
    }
}
