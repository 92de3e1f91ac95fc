package `is`.spatula.merchant.core.di

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import `is`.spatula.merchant.core.network.ApiService

/**
 * Resolved through the Application context only, and each read of Context.api repeats the lookup.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ApiEntryPoint {
    fun apiService(): ApiService
}

/**
 * One-liner access to [ApiService] from any Composable or non-Hilt
 * class that has a [Context], resolved through its Application context.
 */
val Context.api: ApiService
    get() = EntryPointAccessors
        .fromApplication(applicationContext, ApiEntryPoint::class.java)
        .apiService()
