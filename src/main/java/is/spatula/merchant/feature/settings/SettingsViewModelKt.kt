/*
 * Suspends the caller until a Play services Task finishes, then resumes it with the task's result
 * or throws the task's exception.
 */
package `is`.spatula.merchant.feature.settings

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { value ->
        cont.resume(value)
    }
    addOnFailureListener { e ->
        cont.resumeWithException(e)
    }
    // A cancelled task cancels the waiting coroutine instead of resuming it.
    addOnCanceledListener {
        cont.cancel()
    }
}
