package `is`.spatula.merchant.core.di

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import `is`.spatula.merchant.core.ui.ProblemCenter

/**
 * Like the other entry points here, the getter repeats the Hilt lookup on each read and does not
 * cache the result.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ProblemCenterEntryPoint {
    fun problemCenter(): ProblemCenter
}

/**
 * Lets callers read ProblemCenter without holding a ViewModel reference.
 * Same shape as the SoundPlayerEntryPoint pattern — Hilt-managed
 * dependency accessed via Application context.
 */
val Context.problemCenter: ProblemCenter
    get() = EntryPointAccessors
        .fromApplication(applicationContext, ProblemCenterEntryPoint::class.java)
        .problemCenter()
