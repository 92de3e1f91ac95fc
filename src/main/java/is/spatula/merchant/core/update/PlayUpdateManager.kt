/*
 * Runs the Play in-app update flow and publishes its progress as a PlayUpdateState flow for the
 * UI. check() asks Play for update info only when the Play Store installed the app, and onInfo
 * then starts an immediate or flexible flow or reports an update that is already downloaded. A
 * flexible flow registers an install-state listener that maps download events to states and
 * removes itself on a final status. The host forwards the launcher's result to onFlowResult and
 * calls dispose to drop any listener still registered.
 */
package `is`.spatula.merchant.core.update

import android.app.Activity
import android.app.Application
import android.os.Build
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Play in-app update handling for Play-channel builds: flexible by default, immediate for
 * critical (priority ≥ 4) updates that allow it. Installs not from Play are no-ops.
 */
class PlayUpdateManager(
    private val activity: Activity,
    private val launcher: ActivityResultLauncher<IntentSenderRequest>,
) {
    companion object {
        private const val TAG = "PlayUpdateManager"
        private const val PLAY_STORE_PACKAGE = "com.android.vending"
        /**
         * Updates at this priority or above take the immediate path when Play allows it.
         */
        private const val CRITICAL_PRIORITY = 4
    }

    private val app = activity.applicationContext as Application
    private val manager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    /**
     * Non-null only while a flexible flow is tracked, so repeated flexible starts never add a
     * second listener.
     */
    private var listener: InstallStateUpdatedListener? = null

    private val _state = MutableStateFlow<PlayUpdateState>(PlayUpdateState.Idle)
    val state: StateFlow<PlayUpdateState> = _state.asStateFlow()

    fun check() {
        // A failed info request is only logged, so the state keeps its current value.
        if (!isPlayInstall()) return
        manager.appUpdateInfo
            .addOnSuccessListener(::onInfo)
            .addOnFailureListener { Log.d(TAG, "Play update check skipped: ${it.message}") }
    }

    private fun onInfo(info: AppUpdateInfo) {
        when (info.updateAvailability()) {
            // A critical update that cannot be immediate falls back to flexible, and nothing
            // starts if neither type is allowed. For example, priority 5 with IMMEDIATE disallowed
            // but FLEXIBLE allowed leads to startFlexible.
            UpdateAvailability.UPDATE_AVAILABLE ->
                if (info.updatePriority() >= CRITICAL_PRIORITY &&
                    info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                ) {
                    startImmediate(info)
                } else if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    startFlexible(info)
                }

            // An immediate flow that is already running is resumed.
            UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> startImmediate(info)
            else ->
                if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    // Covers a flexible download that finished while no listener was watching, so
                    // the UI can still offer completeInstall.
                    _state.value = PlayUpdateState.ReadyToInstall
                }
        }
    }

    private fun startImmediate(info: AppUpdateInfo) {
        // An exception from starting the flow is logged and does not escape.
        runCatching {
            manager.startUpdateFlowForResult(
                info, launcher, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
            )
        }.onFailure { Log.w(TAG, "immediate update flow failed", it) }
    }

    private fun startFlexible(info: AppUpdateInfo) {
        // The listener is registered before the flow starts so no early event is missed, and it is
        // removed again if the start throws.
        registerListener()
        runCatching {
            manager.startUpdateFlowForResult(
                info, launcher, AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(),
            )
        }.onFailure {
            Log.w(TAG, "flexible update flow failed", it)
            unregisterListener()
        }
    }

    /** Quits the app and installs the downloaded flexible update. */
    fun completeInstall() {
        runCatching { manager.completeUpdate() }
            .onFailure { Log.w(TAG, "completeUpdate failed", it) }
    }

    /** Any result other than RESULT_OK resets the state to [PlayUpdateState.Idle]. */
    fun onFlowResult(resultCode: Int) {
        // RESULT_OK keeps the current state, which the listener then drives for a flexible flow. A
        // cancel does not unregister the listener.
        if (resultCode != Activity.RESULT_OK) {
            _state.value = PlayUpdateState.Idle
        }
    }

    fun dispose() = unregisterListener()

    private fun registerListener() {
        if (listener != null) return
        listener = InstallStateUpdatedListener { state ->
            when (state.installStatus()) {
                InstallStatus.DOWNLOADING -> {
                    // For example, 3 MB of 12 MB gives 0.25. An unknown total of 0 yields -1
                    // instead of a division by zero.
                    val fraction = if (state.totalBytesToDownload() > 0) {
                        state.bytesDownloaded().toFloat() / state.totalBytesToDownload()
                    } else {
                        -1f
                    }
                    _state.value = PlayUpdateState.Downloading(fraction)
                }

                InstallStatus.DOWNLOADED -> _state.value = PlayUpdateState.ReadyToInstall
                InstallStatus.INSTALLED, InstallStatus.FAILED, InstallStatus.CANCELED -> {
                    _state.value = PlayUpdateState.Idle
                    // The listener removes itself here, so a later flexible flow registers a fresh
                    // one.
                    unregisterListener()
                }

                else -> Unit
            }
        }
        manager.registerListener(listener!!)
    }

    private fun unregisterListener() {
        listener?.let { manager.unregisterListener(it) }
        listener = null
    }

    /**
     * Any exception from the package manager becomes null, which fails the comparison, so the
     * result is false.
     */
    private fun isPlayInstall(): Boolean = runCatching {
        // API 30 and newer use getInstallSourceInfo. Older versions use the deprecated
        // getInstallerPackageName.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            app.packageManager.getInstallSourceInfo(app.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            app.packageManager.getInstallerPackageName(app.packageName)
        }
    }.getOrNull() == PLAY_STORE_PACKAGE
}
