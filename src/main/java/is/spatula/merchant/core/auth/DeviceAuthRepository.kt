/*
 * Keeps the device's pairing credentials and store settings in injected SharedPreferences and
 * reads them back on every property access. saveDeviceAuth writes the pairing, saveStoreLocale
 * writes locale, timezone and currency, and clearDeviceAuth wipes every key in that preferences
 * file. Locale, timezone, currency and base URL fall back to fixed defaults when nothing is
 * stored.
 */
package `is`.spatula.merchant.core.auth

import android.content.SharedPreferences

import com.google.firebase.messaging.FirebaseMessaging

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DeviceAuthRepository @Inject constructor(
    private val prefs: SharedPreferences,
) {
    companion object {
        private const val KEY_DEVICE_TOKEN = "device_token"
        private const val KEY_STORE_ID = "store_id"
        private const val KEY_STORE_NAME = "store_name"
        private const val KEY_STORE_SLUG = "store_slug"
        private const val KEY_TENANT_ID = "tenant_id"
        private const val KEY_LOCALE = "locale"
        private const val KEY_TIMEZONE = "timezone"
        private const val KEY_CURRENCY = "currency"
        private const val KEY_API_BASE_URL = "api_base_url"
    }

    /**
     * Each getter reads prefs on access, so values saved elsewhere are seen at once with no cached
     * copy.
     */
    val deviceToken: String? get() = prefs.getString(KEY_DEVICE_TOKEN, null)
    val storeId: String? get() = prefs.getString(KEY_STORE_ID, null)
    val storeName: String? get() = prefs.getString(KEY_STORE_NAME, null)
    val storeSlug: String? get() = prefs.getString(KEY_STORE_SLUG, null)
    val tenantId: String? get() = prefs.getString(KEY_TENANT_ID, null)
    /**
     * Same default that saveDeviceAuth stores when it receives a null locale.
     */
    val locale: String get() = prefs.getString(KEY_LOCALE, null) ?: "en-AU"
    val timezone: String get() = prefs.getString(KEY_TIMEZONE, null) ?: "Australia/Sydney"
    val currency: String get() = prefs.getString(KEY_CURRENCY, null) ?: "AUD"

    /**
     * Configurable backend URL; falls back to the default cloud API when unset.
     */
    var apiBaseUrl: String
        get() = prefs.getString(KEY_API_BASE_URL, null) ?: "https://api.ordering.example/api/v1/"
        set(url) {
            // apply() updates the in-memory prefs at once, so the getter returns the new URL
            // before the disk write finishes.
            prefs.edit().putString(KEY_API_BASE_URL, url).apply()
        }

    /**
     * Only the token is checked; store fields are not.
     */
    val isPaired: Boolean get() = deviceToken != null

    fun saveDeviceAuth(
        token: String,
        storeId: String,
        storeName: String,
        storeSlug: String,
        tenantId: String,
        locale: String?,
    ) {
        // Timezone and currency are not touched here; they keep earlier values or the defaults
        // until saveStoreLocale runs.
        prefs.edit()
            .putString(KEY_DEVICE_TOKEN, token)
            .putString(KEY_STORE_ID, storeId)
            .putString(KEY_STORE_NAME, storeName)
            .putString(KEY_STORE_SLUG, storeSlug)
            .putString(KEY_TENANT_ID, tenantId)
            .putString(KEY_LOCALE, locale ?: "en-AU")
            .apply()
    }

    /** Persist the store's locale/timezone/currency. */
    fun saveStoreLocale(locale: String, timezone: String, currency: String) {
        prefs.edit()
            .putString(KEY_LOCALE, locale)
            .putString(KEY_TIMEZONE, timezone)
            .putString(KEY_CURRENCY, currency)
            .apply()
    }

    fun clearDeviceAuth() {
        // clear() also removes a custom apiBaseUrl, so the getter falls back to the default URL.
        prefs.edit().clear().apply()
        // Delete the FCM token
        try {
            // Only exceptions thrown synchronously by this call are caught here.
            FirebaseMessaging.getInstance().deleteToken()
        } catch (e: Exception) {
            // Errors are ignored
        }
    }
}
