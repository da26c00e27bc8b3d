/*
 * Waits the configured number of seconds, then probes the URL. When the URL serves a page, it
 * loads the page into the activity's protector view and hides the system bars. The run is dropped
 * if refreshCounter no longer equals the lastSeen snapshot or the activity is not ready for scan.
 * A failed probe stamps pageHiddenAt, which skips any probe made within the next 300,000 ms (5
 * minutes).
 */
package app.solralor.ui

import android.os.SystemClock
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mx.com.nornelia.solralor.MainActivity

/** Comprobación periódica de disponibilidad de la URL para mostrar el protector. */
class PeriodicCheck(
    private val config: TabletOptions,
    private val lastSeen: Long,
    private val activity: MainActivity,
    private val url: String
) {
    suspend fun run() {

            val milis = config.seconds * 1_000L
            if (milis > 0) delay(milis)
            if (lastSeen != activity.refreshCounter ||
                !activity.isReadyForScan() ||
                (activity.pageHiddenAt != 0L &&
                    SystemClock.elapsedRealtime() - activity.pageHiddenAt < 300_000L)
            ) {
                return
            }
            val disponible = withContext(Dispatchers.IO) { UrlReachability(url).check() }
            // The state is checked again after the network call because a refresh may have
            // happened while the probe ran on the IO dispatcher.
            if (lastSeen != activity.refreshCounter || !activity.isReadyForScan()) {
                return
            }
            if (disponible) {
                activity.protectorShown = true
                activity.protector.load(url)
                val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
                controller.hide(WindowInsetsCompat.Type.systemBars())
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                activity.pageHiddenAt = SystemClock.elapsedRealtime()
            }

    }
}
