/*
 * Runs a block on Dispatchers.IO and passes its result to onResult once back in the calling
 * context. Afterwards it always resets the activity. Exceptions thrown by the block or by onResult
 * show an alert, and cancellations and other throwables are held until cleanup is done. Cleanup
 * clears busy, and only on a live activity hides the progress bar, re-enables the body and runs
 * onFinally.
 */
package app.solralor.ui

import android.view.View
import java.sql.SQLException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the block off the main thread, reports failures and re-enables the screen afterwards
class LoadTask(
    private val onResult: (Any?) -> Unit,
    private val activity: LoadingActivity,
    private val onFinally: () -> Any?,
    private val block: () -> Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var thrown: Throwable? = null
        try {
            val result = withContext(Dispatchers.IO, BlockLambda(block))
            onResult(result)
        } catch (cancelled: CancellationException) {
            thrown = cancelled
        } catch (error: Exception) {
            try {
                val msg =
                    if (error is SQLException) {
                        "Revisa servidor, puerto, base de datos y credenciales."
                    } else {
                        // A 500-character message is cut to its first 300. A null message gets the
                        // retry text.
                        error.message?.take(300) ?: "Inténtalo nuevamente."
                    }
                activity.showAlert("No se pudo completar", msg)
            } catch (failure: Throwable) {
                thrown = failure
            }
        } catch (failure: Throwable) {
            thrown = failure
        }
        // busy is cleared even on a destroyed activity, but views are touched only while it is
        // alive.
        activity.busy = false
        if (!activity.isDestroyed) {
            activity.progress.visibility = View.GONE
            LoadingActivity.setEnabledRecursive(activity.body, true)
            onFinally()
        }
        // Rethrown after cleanup, so cancellation still propagates and the screen is never left
        // disabled.
        thrown?.let { throw it }
    }
}
