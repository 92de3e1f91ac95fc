/*
 * Lets code holding any Context reach the NotificationSoundPlayer from the Hilt singleton
 * component without being injected itself.
 */
package `is`.spatula.merchant.core.di

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer

@EntryPoint
@InstallIn(SingletonComponent::class)
interface SoundPlayerEntryPoint {
    fun notificationSoundPlayer(): NotificationSoundPlayer
}

/**
 * Each read looks up SoundPlayerEntryPoint through the application context, so no Activity
 * reference is kept.
 */
val Context.soundPlayer: NotificationSoundPlayer
    get() = EntryPointAccessors
        .fromApplication(applicationContext, SoundPlayerEntryPoint::class.java)
        .notificationSoundPlayer()
