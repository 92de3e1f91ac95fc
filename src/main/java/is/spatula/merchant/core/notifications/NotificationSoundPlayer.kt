package `is`.spatula.merchant.core.notifications

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import `is`.spatula.merchant.R
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Plays the merchant's chosen notification sound on the alarm stream.
 *
 * The class is a process-wide singleton so that a single player is
 * shared and two sounds never play over each other.
 */
@Singleton
class NotificationSoundPlayer @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private var mediaPlayer: MediaPlayer? = null
    // SupervisorJob isolates failures of one job from the others
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var repeatJob: Job? = null

    private fun resForSound(key: String): Int = when (key) {
        "ringtone", "ringtone_plus" -> R.raw.alert_ringtone
        "bolt_courier", "courier" -> R.raw.alert_courier
        "message" -> R.raw.alert_message
        "bounce" -> R.raw.alert_bounce
        "offline" -> R.raw.alert_offline
        else -> R.raw.alert_chime // "chime" + any unknown key
    }

    fun playOnce(soundKey: String, volume: Int = 70, onComplete: (() -> Unit)? = null) {
        stopAll()
        playSingleShot(soundKey, volume, vibrate = false, onComplete = onComplete)
    }

    /**
     * Preview a sound exactly once with a hard cap on duration. Unlike
     * [playRepeating], a preview never loops: the clip plays once and stops,
     * or stops early after [maxMs] — whichever comes first. Calling it again
     * replaces any sample in progress. Never vibrates.
     */
    fun playSample(soundKey: String, volume: Int = 70, maxMs: Long = SAMPLE_MS) {
        // Without this guard, the stopAll inside playOnce would cancel a ringing repeat.
        if (isAlarmRinging()) return // never stomp a live alarm
        playOnce(soundKey, volume)
        // Assigned only after playOnce returns, because playOnce calls stopAll, which would cancel
        // a job stored any earlier.
        sampleJob = scope.launch {
            delay(maxMs)
            // If the clip already finished, its completion listener has cleared mediaPlayer, and
            // this does nothing.
            releasePlayer()
        }
    }

    /** The chat chime: one short "message" clip, which never cuts into a ringing order alarm. */
    fun playChatMessage(volume: Int = 70) = playSample("message", volume)

    fun stopSample() {
        if (isAlarmRinging()) return // never stop a live alarm
        sampleJob?.cancel()
        sampleJob = null
        releasePlayer()
    }

    private var sampleJob: Job? = null

    /**
     * Loop the sound until [stopAll] is called or [maxDurationMs] has passed.
     * Plays once immediately, then repeats after each completion.
     */
    fun playRepeating(soundKey: String, volume: Int = 70, maxDurationMs: Long? = null) {
        stopAll()
        // Ensure alarm stream is loud enough
        raiseAlarmVolumeIfLow()
        repeatJob = scope.launch {
            val deadline = maxDurationMs?.let { System.currentTimeMillis() + it }
            var lastPlayStart = 0L
            while (isActive) {
                lastPlayStart = System.currentTimeMillis()
                playClipAndAwait(soundKey, volume, vibrate = true)
                // A clip that runs past the deadline ends the loop here, without waiting out
                // another gap.
                if (deadline != null && System.currentTimeMillis() >= deadline) break
                // Play-then-gap cadence: the gap is measured from when the
                // clip STARTED, not when it finished, so repeats start every
                // REPEAT_INTERVAL_MS, but never sooner than MIN_REPEAT_GAP_MS
                // after a long clip ends.
                val waitMs = (REPEAT_INTERVAL_MS - (System.currentTimeMillis() - lastPlayStart))
                    .coerceAtLeast(MIN_REPEAT_GAP_MS)
                // With a 3000 ms interval, a 1200 ms clip waits 1800 ms. A 2800 ms clip would give
                // 200 ms, which is raised to 400 ms. A 5000 ms clip also waits 400 ms.
                delay(waitMs)
                if (deadline != null && System.currentTimeMillis() >= deadline) break
            }
            // This is reached only when the deadline breaks the loop. On cancellation the
            // suspending calls throw, and stopAll does this cleanup itself.
            releasePlayer()
            cancelVibration()
        }
    }

    /**
     * Plays a clip and SUSPENDS until it finishes (or fails). This is what
     * lets [playRepeating] gate each replay on the previous clip ending,
     * so a long clip can never overlap with its own next iteration.
     */
    private suspend fun playClipAndAwait(soundKey: String, volume: Int, vibrate: Boolean) {
        // Vibration starts before each clip, even if that clip then fails to load.
        if (vibrate) triggerVibration()
        val resId = resForSound(soundKey)
        suspendCancellableCoroutine<Unit> { cont ->
            var player: MediaPlayer? = null
            // This is safe to call more than once. Clearing player makes repeat calls skip the
            // release, and the isActive check prevents a second resume from the error and catch
            // paths.
            val finish = {
                val p = player
                player = null
                if (p != null) {
                    try { p.release() } catch (_: Exception) {}
                    // The identity check is needed because stopAll may already have cleared the
                    // shared field, or a newer player may have replaced it.
                    if (mediaPlayer === p) mediaPlayer = null
                }
                if (cont.isActive) cont.resume(Unit)
            }
            try {
                val p = MediaPlayer()
                player = p
                p.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                val afd = context.resources.openRawResourceFd(resId)
                if (afd == null) {
                    Log.w(TAG, "Could not open raw resource $resId for key=$soundKey")
                    finish()
                    return@suspendCancellableCoroutine
                }
                // The descriptor can be closed as soon as setDataSource returns, because
                // MediaPlayer keeps its own reference.
                afd.use {
                    p.setDataSource(it.fileDescriptor, it.startOffset, it.length)
                }
                // MIN_ALERT_VOLUME and 100 clamp the value, so 10 becomes 0.3 and 150 becomes 1.0.
                // This level is relative to the alarm stream volume, not absolute.
                val volumeFraction = volume.coerceIn(MIN_ALERT_VOLUME, 100) / 100f
                p.setOnPreparedListener { ready ->
                    ready.setVolume(volumeFraction, volumeFraction)
                    ready.start()
                }
                p.setOnCompletionListener { finish() }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                p.setOnErrorListener { _, what, extra ->
                    Log.w(TAG, "MediaPlayer error what=$what extra=$extra")
                    finish()
                    true
                }
                // Published before prepareAsync so that releasePlayer can also stop a player that
                // is still preparing.
                mediaPlayer = p
                p.prepareAsync()
                // This runs for every repeat, so lowering the alarm volume during a repeating
                // alert is undone at the next clip.
                raiseAlarmVolumeIfLow()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to play notification sound", e)
                finish()
            }
            // If cancelled before the clip ends, this stops and releases the player. finish is
            // never called on this path, so the continuation is only cancelled, never resumed.
            cont.invokeOnCancellation {
                val p = player
                player = null
                if (p != null) {
                    try {
                        if (p.isPlaying) p.stop()
                    } catch (_: Exception) {}
                    try { p.release() } catch (_: Exception) {}
                    if (mediaPlayer === p) mediaPlayer = null
                }
            }
        }
    }

    fun isAlarmRinging(): Boolean {
        // Stays false once the loop ends by deadline, even though repeatJob is not nulled.
        return repeatJob?.isActive == true
    }

    fun stopAll() {
        repeatJob?.cancel()
        repeatJob = null
        sampleJob?.cancel()
        sampleJob = null
        releasePlayer()
        cancelVibration()
    }

    private fun playSingleShot(
        soundKey: String,
        volume: Int,
        vibrate: Boolean,
        onComplete: (() -> Unit)? = null,
    ) {
        releasePlayer()
        val resId = resForSound(soundKey)
        try {
            val player = MediaPlayer()
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            val afd = context.resources.openRawResourceFd(resId)
            if (afd == null) {
                Log.w(TAG, "Could not open raw resource $resId for key=$soundKey")
                player.release()
                // onComplete runs synchronously on this path. It is not called when an exception
                // reaches the catch below.
                onComplete?.invoke()
                return
            }
            afd.use {
                player.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }

            val volumeFraction = volume.coerceIn(MIN_ALERT_VOLUME, 100) / 100f
            player.setOnPreparedListener { p ->
                p.setVolume(volumeFraction, volumeFraction)
                p.start()
            }
            player.setOnCompletionListener { p ->
                try { p.release() } catch (_: Exception) {}
                if (mediaPlayer === p) mediaPlayer = null
                onComplete?.invoke()
            }
            player.setOnErrorListener { p, what, extra ->
                Log.w(TAG, "MediaPlayer error what=$what extra=$extra")
                try { p.release() } catch (_: Exception) {}
                if (mediaPlayer === p) mediaPlayer = null
                onComplete?.invoke()
                true
            }
            mediaPlayer = player
            player.prepareAsync()

            // Best-effort: raise the alarm stream to its maximum if it is
            // below it, so the sound isn't inaudible.
            raiseAlarmVolumeIfLow()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to play notification sound", e)
        }
        if (vibrate) triggerVibration()
    }

    private fun raiseAlarmVolumeIfLow() {
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            val current = am.getStreamVolume(AudioManager.STREAM_ALARM)
            if (current < max) {
                // Flag 0 sets the volume without showing volume UI or playing a feedback sound.
                am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not adjust alarm volume", e)
        }
    }

    internal fun releasePlayer() {
        val p = mediaPlayer ?: return
        mediaPlayer = null
        try {
            if (p.isPlaying) p.stop()
        } catch (_: Exception) {}
        try {
            p.release()
        } catch (_: Exception) {}
    }

    private fun getVibrator(): Vibrator? = try {
        // VibratorManager exists only from API 31. Older releases use the deprecated Vibrator
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    } catch (e: Exception) {
        Log.w(TAG, "Vibrator unavailable", e)
        null
    }

    private fun triggerVibration() {
        val vibrator = getVibrator() ?: return
        if (!vibrator.hasVibrator()) return
        try {
            // A repeat index of -1 plays the pattern once. Its leading 0 starts the first buzz
            // immediately.
            val effect = VibrationEffect.createWaveform(VIBRATION_PATTERN, -1)
            vibrator.vibrate(effect)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to trigger vibration", e)
        }
    }

    internal fun cancelVibration() {
        val vibrator = getVibrator() ?: return
        try {
            vibrator.cancel()
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val TAG = "NotificationSound"

        /** Floor for any caller-supplied volume so the alert is actually audible. */
        const val MIN_ALERT_VOLUME = 30

        /** How long a repeating alert waits (from clip start to next clip start). */
        private const val REPEAT_INTERVAL_MS = 3000L

        /** Preview/sample playback cap. */
        const val SAMPLE_MS = 4_000L

        /** Shortest wait between the end of one clip and the start of the next. */
        private const val MIN_REPEAT_GAP_MS = 400L

        /** On-off-on: buzz, pause, buzz — ~500 ms total. */
        private val VIBRATION_PATTERN = longArrayOf(0L, 200L, 100L, 200L)
    }
}
