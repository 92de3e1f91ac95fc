/*
 * Exposes the device-auth and staff-PIN repositories from the Hilt singleton component to code
 * that has only a Context. Each property looks up AuthEntryPoint through the application context
 * on every read.
 */
package `is`.spatula.merchant.core.di

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import `is`.spatula.merchant.core.auth.DeviceAuthRepository
import `is`.spatula.merchant.core.auth.StaffPinRepository

@EntryPoint
@InstallIn(SingletonComponent::class)
interface AuthEntryPoint {
    fun deviceAuthRepository(): DeviceAuthRepository
    fun staffPinRepository(): StaffPinRepository
}

/**
 * Using applicationContext means an Activity context passed in is never held by the lookup.
 */
val Context.deviceAuth: DeviceAuthRepository
    get() = EntryPointAccessors
        .fromApplication(applicationContext, AuthEntryPoint::class.java)
        .deviceAuthRepository()

val Context.staffPinAuth: StaffPinRepository
    get() = EntryPointAccessors
        .fromApplication(applicationContext, AuthEntryPoint::class.java)
        .staffPinRepository()
