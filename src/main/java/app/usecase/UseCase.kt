package app.usecase

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * invoke returns at once: execute runs on the IO dispatcher and onResult is called on the main
 * thread with its result.
 */
abstract class UseCase<P, R> {

    abstract suspend fun execute(params: P): R

    operator fun invoke(params: P, onResult: (R) -> Unit) {
        // One scope shared by every use case and never cancelled, so work outlives the screen that
        // started it.
        scope.launch {
            val result = execute(params)
            // If execute throws, this line is never reached and onResult is not called.
            mainHandler.post { onResult(result) }
        }
    }

    private companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val mainHandler = Handler(Looper.getMainLooper())
    }
}
