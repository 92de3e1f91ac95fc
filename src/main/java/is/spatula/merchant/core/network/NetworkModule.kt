/*
 * Builds the app's networking objects as Hilt singletons, plus the preferences store used for
 * device data. The four interceptors are combined into one OkHttpClient, which Retrofit then uses
 * together with the module's shared Json settings to produce the ApiService implementation. The
 * same OkHttpClient is also injected into LiveUpdatesClient, so its interceptors and timeouts
 * apply to the live-updates WebSocket upgrade as well.
 */
package `is`.spatula.merchant.core.network

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import `is`.spatula.merchant.core.auth.DeviceAuthRepository
import `is`.spatula.merchant.core.events.AuthEventBus
import `is`.spatula.merchant.core.shipday.ShipdayStoreStateHolder
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    private const val TAG = "NetworkModule"

    /**
     * coerceInputValues replaces a null or unknown enum value with the property's default when
     * that property is non-nullable and has one; explicitNulls = false leaves null properties out
     * of encoded JSON, while encodeDefaults still writes fields that hold their default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        coerceInputValues = true
        explicitNulls = false
    }

    @Provides
    @Singleton
    fun provideEncryptedSharedPreferences(@ApplicationContext context: Context): SharedPreferences {
        // Creating the master key or opening the encrypted file can throw. The fallback uses a
        // different file name, so it never tries to read the encrypted file as plain text, and
        // values saved in one store are not visible in the other.
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                context,
                "merchant_device_prefs",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e(TAG, "EncryptedSharedPreferences failed, falling back to plain prefs", e)
            // Fall back to unencrypted prefs if the encrypted store can't be created.
            context.getSharedPreferences("merchant_device_prefs_fallback", Context.MODE_PRIVATE)
        }
    }

    @Provides
    @Singleton
    fun provideAuthInterceptor(
        deviceAuthRepository: DeviceAuthRepository,
        authEventBus: AuthEventBus,
    ): AuthInterceptor = AuthInterceptor(deviceAuthRepository, authEventBus)

    @Provides
    @Singleton
    fun provideHostSelectionInterceptor(
        apiHostProvider: ApiHostProvider,
    ): HostSelectionInterceptor = HostSelectionInterceptor(apiHostProvider)

    @Provides
    @Singleton
    fun provideShipdayHeaderInterceptor(
        holder: ShipdayStoreStateHolder,
    ): ShipdayHeaderInterceptor = ShipdayHeaderInterceptor(holder)

    @Provides
    @Singleton
    fun provideOkHttpClient(
        hostSelectionInterceptor: HostSelectionInterceptor,
        authInterceptor: AuthInterceptor,
        shipdayHeaderInterceptor: ShipdayHeaderInterceptor,
        appVersionInterceptor: AppVersionInterceptor,
    ): OkHttpClient {
        // Each interceptor receives the request as changed by the ones added before it, so
        // reordering them changes the host and headers that later interceptors see.
        return OkHttpClient.Builder()
            // Application interceptors run in the order they are added.
            .addInterceptor(hostSelectionInterceptor)
            .addInterceptor(authInterceptor)
            .addInterceptor(shipdayHeaderInterceptor)
            .addInterceptor(appVersionInterceptor)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit {
        // Retrofit requires the base URL to end in "/", and resolves each relative endpoint path
        // in ApiService against it.
        return Retrofit.Builder()
            .baseUrl("https://api.merchant-pos.example/api/v1/")
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }

    @Provides
    @Singleton
    fun provideApiService(retrofit: Retrofit): ApiService {
        // Retrofit returns a runtime proxy that turns each ApiService method call into an HTTP
        // request sent on the shared client.
        return retrofit.create(ApiService::class.java)
    }
}
