package `is`.spatula.merchant.core.ui

import android.app.Application
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.ApiError
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Failed mutations (pause, save, status change) reported by view models. Each becomes a [Failure]
 * on [failures], which the main screen shows as a snackbar with Retry, and a line in the
 * [ProblemCenter].
 */
@Singleton
class ActionFailures @Inject constructor(
    private val app: Application,
    private val problems: ProblemCenter,
) {

    data class Failure(val message: String, val retry: (() -> Unit)?)

    private val _failures = MutableSharedFlow<Failure>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val failures: SharedFlow<Failure> = _failures.asSharedFlow()

    /** [body] says what failed; the server's message (or a generic one) says why. */
    fun report(error: ApiError?, body: String, retry: (() -> Unit)?) {
        val reason = error?.displayMessage ?: app.getString(R.string.error_action_failed)
        val message = "$body: $reason"
        problems.report(body, reason)
        _failures.tryEmit(Failure(message, retry))
    }
}
