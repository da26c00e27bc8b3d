package app.solralor.ui

import L.c_2
import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import b.o_2
import kotlinx.coroutines.launch
import mx.com.nornelia.solralor.SolralorApp
import q.D_2
import q.E_2
import q.F_2

abstract class LoadingActivity : o_2() {
    lateinit var body: LinearLayout
    lateinit var progress: ProgressBar
    var busy: Boolean = false

    fun showAlert(title: String, text: String) {
        if (!isFinishing && !isDestroyed) {
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("Aceptar", null)
                .show()
        }
    }

    fun getSolralorApp(): SolralorApp = application as SolralorApp

    fun runWithLoading(block: () -> Any, finalizar: () -> Unit = {}, complete: (Any) -> Unit) {
        if (busy) return

        busy = true
        setEnabledRecursive(body, false)
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = runCatching(block)
            busy = false
            progress.visibility = View.GONE
            setEnabledRecursive(body, true)
            finalizar()
            result.fold(
                onSuccess = complete,
                onFailure = { error -> showAlert("Aviso", error.message ?: "No se pudo completar la operación.") }
            )
        }
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Insets controller implementation chosen by API level
        val keyboardController = c_2(window.decorView)
        val sdk = Build.VERSION.SDK_INT
        val insetsController = if (sdk >= 35) {
            F_2(window, keyboardController)
        } else if (sdk >= 30) {
            E_2(window, keyboardController)
        } else {
            D_2(window, keyboardController)
        }
        insetsController.v(Build.VERSION.SDK_INT >= 35)
    }

    companion object {
        @JvmStatic
        fun setEnabledRecursive(view: View, enabled: Boolean) {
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
