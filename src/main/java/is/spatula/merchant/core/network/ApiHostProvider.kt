package `is`.spatula.merchant.core.network

import `is`.spatula.merchant.core.auth.DeviceAuthRepository
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Single source of truth for "which API host should the app talk to".
 *
 * Outside of pairing this is the host persisted in `DeviceAuthRepository`.
 * During a pairing attempt an in-memory `pairingOverride` takes precedence;
 * it is either promoted to the persisted host via `commitPairedHost` or
 * dropped via `cancelPairing`, so an unfinished pairing never changes the
 * committed host.
 */
@Singleton
class ApiHostProvider @Inject constructor(
    private val deviceAuth: DeviceAuthRepository,
) {
    /**
     * In-memory only; set while a pairing attempt is in flight.
     */
    @Volatile
    private var pairingOverride: String? = null

    /**
     * The API hosts the app knows about.
     */
    val knownHosts: List<String> = listOfNotNull(System.getProperty(API_HOST_PROPERTY)?.takeIf { it.isNotBlank() }) + listOf(
        "https://api.merchant.example/api/v1/",
        "https://api-eu.merchant.example/api/v1/",
    )

    /**
     * The host the rest of the app should talk to. During an in-flight pairing
     * (between `beginPairingAttempt` and `commitPairedHost`/`cancelPairing`), this
     * is the override. Outside of pairing it's whatever was last persisted.
     */
    fun currentBaseUrl(): String = pairingOverride ?: deviceAuth.apiBaseUrl

    /**
     * Enter an in-flight pairing attempt against [host]. Sets the override
     * without touching `DeviceAuthRepository`.
     */
    fun beginPairingAttempt(host: String) {
        // Nothing is validated here. A host that doesn't parse as a URL makes
        // HostSelectionInterceptor send requests unchanged.
        pairingOverride = host
    }

    /**
     * Reset the override. Idempotent.
     */
    fun cancelPairing() {
        // Callers should cancel on every failed or abandoned attempt. Otherwise currentBaseUrl
        // keeps returning the override indefinitely.
        pairingOverride = null
    }

    /**
     * Promote [host] from "override" to "committed/persisted" via
     * `DeviceAuthRepository.setApiBaseUrl` and clear the override.
     *
     * Persist first, then clear the override: a concurrent reader sees either
     * the override or the just-persisted value, which are the same host.
     */
    fun commitPairedHost(host: String) {
        // A crash between these two lines leaves the host persisted, and the override is in-memory
        // anyway, so the committed host survives.
        deviceAuth.apiBaseUrl = host
        pairingOverride = null
    }

    companion object {
        /**
         * Setting (a JVM system property, absent by default) naming an API base URL, with its
         * trailing slash, that pairing tries before the fixed hosts: how a run reaches a local server.
         */
        const val API_HOST_PROPERTY = "spatula.apiHost"
    }
}
