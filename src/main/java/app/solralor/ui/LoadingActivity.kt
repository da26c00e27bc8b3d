/*
 * Base activity that runs one background job at a time and blocks input while it runs. runTask
 * sets busy, disables every Button under body, shows progress and starts LoadTask in
 * lifecycleScope with the callbacks. Subclasses must assign body and progress before the first
 * runTask call, or lateinit access throws. Dialogs held in dialogs are dismissed before the
 * activity is destroyed.
 */
package app.solralor.ui

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import mx.com.nornelia.solralor.SolralorApp

abstract class LoadingActivity : ComponentActivity() {
    lateinit var body: LinearLayout
    lateinit var progress: ProgressBar
    var busy: Boolean = false
    val dialogs = ListenerRegistry(this)

    fun showAlert(title: String, text: String) {
        // Showing a dialog on a finishing or destroyed activity can fail with a window token
        // error, so the alert is silently dropped then.
        if (!isFinishing && !isDestroyed) {
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("Aceptar", null)
                .show()
        }
    }

    val solralorApp: SolralorApp get() = application as SolralorApp

    @JvmOverloads
    fun runTask(block: () -> Any?, finalizar: () -> Any? = {}, complete: (Any?) -> Unit) {
        // runTask never clears busy itself, so later calls are ignored until something else resets
        // it.
        if (busy) return

        busy = true
        setEnabledRecursive(body, false)
        progress.visibility = View.VISIBLE
        lifecycleScope.launch { LoadTask(complete, this@LoadingActivity, finalizar, block)(this) }
    }

    override fun onDestroy() {
        dialogs.dismissAll()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The insets controller picks its implementation by API level
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        // Dark status bar icons are used below API 35, and light ones from API 35 on.
        insetsController.isAppearanceLightStatusBars = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
    }

    companion object {
        @JvmStatic
        fun setEnabledRecursive(view: View, enabled: Boolean) {
            // Only Buttons change state; other widgets such as text fields stay enabled while a
            // task runs.
            if (view is Button) {
                view.isEnabled = enabled
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    setEnabledRecursive(view.getChildAt(i), enabled)
                }
            }
        }
    }
}
