/*
 * Serves as both the scan-launcher callback and the window-insets listener of the main activity. A
 * scan result with content goes to submitCode; a result with null content is ignored. The insets
 * path completes the system-keyboard entry that set scanPaused: it waits for the keyboard to
 * appear, and when the keyboard hides it ends the pause and restarts refresh.
 */
package app.solralor.ui

import android.text.InputType
import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.journeyapps.barcodescanner.ScanIntentResult
import mx.com.nornelia.solralor.MainActivity

// Submit external scanner results and handle keyboard insets.
class MainActivityListener(private val activity: MainActivity) :
    ActivityResultCallback<ScanIntentResult>, OnApplyWindowInsetsListener {
    override fun onActivityResult(result: ScanIntentResult) {
        result.contents?.let(activity::submitCode)
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        if (activity.scanPaused && !activity.settingsStore.loadSettings().ownKeyboard) {
            if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
                // This only marks the keyboard as seen. The unlock happens on a later pass with
                // the keyboard hidden, so an inset event that arrives before the keyboard shows
                // cannot end the pause early.
                activity.pendingUnlock = true
            } else if (activity.pendingUnlock) {
                activity.pendingUnlock = false
                activity.scanPaused = false
                activity.code.showSoftInputOnFocus = false
                activity.code.inputType = InputType.TYPE_CLASS_TEXT
                activity.restartRefresh()
            }
        }
        // The margins combine the system bars and the keyboard, so drawer children stay clear of
        // both. The insets are returned unconsumed.
        val barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        for (index in 0 until activity.drawer.childCount) {
            val child = activity.drawer.getChildAt(index)
            val params = child.layoutParams as DrawerLayout.LayoutParams
            params.setMargins(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom)
            child.layoutParams = params
        }
        return insets
    }
}
