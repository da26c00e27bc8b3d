/*
 * Shows the progress bar, runs RefreshCoroutine on the IO dispatcher and passes its result to
 * handleScanState, showing a setup hint if an exception is thrown.
 */
package app.solralor.ui

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mx.com.nornelia.solralor.MainActivity

class StartupLoadLambda(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.progress.visibility = View.VISIBLE
        try {
            try {
                val state = withContext(Dispatchers.IO, RefreshCoroutine(activity))
                activity.handleScanState(state)
            } catch (error: Exception) {
                activity.status.text = "Configura el servidor desde el menú"
            }
        } finally {
            // The finally block runs on success or failure, so startupDone is completed and queued
            // codes get processed either way.
            activity.autoRefresh = true
            // Releases the code queue consumer waiting for startup to finish
            activity.startupDone.complete(Unit)
            activity.progress.visibility = View.GONE
            activity.focusCodeInput()
        }
    }
}
