// Stand-in for kotlinx-coroutines-play-services (kotlinx.coroutines.tasks.await), written against the Task stand-in
// in com.google.android.gms.tasks instead of pulling the served artifact and its Google dependency.
package kotlinx.coroutines.tasks

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Returns the task's result, or throws its exception; suspends while the task is pending. */
suspend fun <T> Task<T>.await(): T {
    // A cancelled task is not turned into a CancellationException here, unlike
    // kotlinx-coroutines-play-services.
    if (isComplete) {
        val e = exception
        @Suppress("UNCHECKED_CAST")
        return if (e == null) result as T else throw e
    }
    return suspendCancellableCoroutine { cont ->
        addOnCompleteListener { task ->
            val e = task.exception
            @Suppress("UNCHECKED_CAST")
            if (e == null) cont.resume(task.result as T) else cont.resumeWithException(e)
        }
    }
}
