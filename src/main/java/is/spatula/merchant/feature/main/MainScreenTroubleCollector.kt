package `is`.spatula.merchant.feature.main

import android.util.Log

import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer
import `is`.spatula.merchant.core.printing.PrinterStatusTracker

import kotlinx.coroutines.flow.FlowCollector

/**
 * Printer-trouble audio chime collector for [MainScreen]. Plays a single
 * chime for each [PrinterStatusTracker.Trouble] event. Stays quiet when an
 * alarm is already ringing.
 */
internal class MainScreenTroubleCollector(
    private val soundPlayer: NotificationSoundPlayer,
) : FlowCollector<PrinterStatusTracker.Trouble> {
    override suspend fun emit(value: PrinterStatusTracker.Trouble) {
        // Checked first so the chime never plays over an alarm that is already ringing.
        if (soundPlayer.isAlarmRinging()) return
        // A playback failure is logged and swallowed, so one failed chime does not end collection
        // of later trouble events.
        try {
            soundPlayer.playOnce("offline", volume = 90)
        } catch (e: Exception) {
            Log.w("MainScreen", "Printer-down chime failed", e)
        }
    }
}
