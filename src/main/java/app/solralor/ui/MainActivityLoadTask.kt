/*
 * Loads ConfigValueLambda's result on the IO dispatcher and hands a non-null result to
 * handleScanState. The code input is focused even when loading fails.
 */
package app.solralor.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mx.com.nornelia.solralor.MainActivity

class MainActivityLoadTask(private val activity: MainActivity) {
    suspend operator fun invoke() {

    runCatching { withContext(Dispatchers.IO) { ConfigValueLambda(activity)() } }.getOrNull()?.let { activity.handleScanState(it) }

    activity.focusCodeInput()

}
}
