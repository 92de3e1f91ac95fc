/*
 * Builds the network objects in the order NetworkModule's providers need them. Encrypted
 * preferences back DeviceAuthRepository, which ApiHostProvider reads. The host-selection, auth,
 * store-header and app-version interceptors go into one OkHttpClient, and Retrofit over that
 * client gives ApiService. Tests use these same instances, so what they save through deviceAuth or
 * hosts is what the interceptors see.
 */
package `is`.spatula.merchant.core.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import `is`.spatula.merchant.core.auth.DeviceAuthRepository
import `is`.spatula.merchant.core.events.AuthEventBus
import `is`.spatula.merchant.core.shipday.ShipdayStoreStateHolder

/** The HTTP stack as NetworkModule wires it, for tests that build the graph by hand. */
class TestNetwork(context: Context = ApplicationProvider.getApplicationContext()) {
    val deviceAuth = DeviceAuthRepository(NetworkModule.provideEncryptedSharedPreferences(context))
    val hosts = ApiHostProvider(deviceAuth)
    /**
     * Each graph gets its own AuthEventBus, and tests collect authExpired from this instance.
     */
    val authEvents = AuthEventBus()
    val client = NetworkModule.provideOkHttpClient(
        NetworkModule.provideHostSelectionInterceptor(hosts),
        NetworkModule.provideAuthInterceptor(deviceAuth, authEvents),
        NetworkModule.provideShipdayHeaderInterceptor(ShipdayStoreStateHolder()),
        AppVersionInterceptor(),
    )
    val api: ApiService = NetworkModule.provideApiService(NetworkModule.provideRetrofit(client))
}
