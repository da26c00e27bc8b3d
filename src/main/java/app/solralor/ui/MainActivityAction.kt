/*
 * Dispatches main-screen behavior by integer id, so one class can act as the callback for dialogs,
 * buttons and listeners. Some branches build new instances with other ids to chain steps: for
 * example, admin authorization continues with 2 to open the drawer, or with 3 to refocus input.
 * The return value is whatever the branch yields. Ids 1 and 17 return new objects, so the same
 * type also works as a factory; most others return Unit. Any unlisted id finishes the activity.
 */
package app.solralor.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import androidx.drawerlayout.widget.DrawerLayout
import com.journeyapps.barcodescanner.ScanOptions
import kotlin.jvm.internal.Ref
import mx.com.nornelia.solralor.ConfigActivity
import mx.com.nornelia.solralor.MainActivity

// Actions of the main screen, picked by id.
class MainActivityAction(private val activity: MainActivity, private val actionId: Int) : () -> Any? {
    override fun invoke(): Any? = when (actionId) {
        // The protector and the inactivity timer are stopped before the prompt. Success opens the
        // drawer through id 2; cancel refocuses input and restarts refresh through id 3.
        0 -> {
            activity.hideProtector()
            activity.inactivityCheck?.cancel()
            AdminAuthDialog.authorizeAdmin(
                activity,
                useCache = true,
                permitido = MainActivityAction(activity, 2),
                cancelado = MainActivityAction(activity, 3),
            )
        }
        1 -> CompanyRepository(activity.solralorApp.queryExecutor)
        2 -> {
            activity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            activity.drawer.openDrawer(Gravity.START)
        }
        3 -> {
            activity.focusCodeInput()
            activity.restartRefresh()
        }
        4 -> activity.checkPayment()
        5 -> {
            val live = activity.settingsStore.loadSettings()
            val modes = ImageFit.entries
            val selected = Ref.IntRef()
            // Ref.IntRef lets the choice lambda and the Apply listener share one mutable index.
            // indexOf returns -1 if the stored mode is not in entries, so no item starts checked.
            selected.element = modes.indexOf(live.photoMode)
            AlertDialog.Builder(activity)
                .setTitle("Imagen del producto")
                .setSingleChoiceItems(
                    modes.map { it.label }.toTypedArray<CharSequence>(),
                    selected.element,
                    { _, which -> selected.element = which },
                )
                .setPositiveButton("Aplicar", ImageSettingsClickListener(activity, modes, selected))
                .setNegativeButton("Cancelar", null)
                .create()
                .apply { setOnDismissListener(MainDismissListener(activity, 2)) }
                .show()
        }
        6 -> {
            activity.drawer.closeDrawers()
            activity.startActivity(Intent(activity, ConfigActivity::class.java).putExtra("abrir_presentacion", true))
        }
        7 -> {
            activity.drawer.closeDrawers()
            activity.startActivity(Intent(activity, ConfigActivity::class.java))
        }
        8 -> activity.checkPayment()
        9 -> {
            activity.drawer.closeDrawers()
            val dialog = AlertDialog.Builder(activity)
                .setTitle("Licencia Ventix")
                .setMessage(
                    "ID: ${activity.solralorApp.apiClient.deviceId}\n" +
                        "${activity.solralorApp.apiClient.getStatusText()}\n\n" +
                        "Activa este ID en el sistema de licencias de celulares Ventix.",
                )
                .setPositiveButton("Ya pagué · Actualizar pago", MainClickListener(activity, 2))
                .setNegativeButton("Cerrar", null)
            if (activity.solralorApp.apiClient.getPaymentLink().startsWith("https://")) {
                dialog.setNeutralButton("Abrir pago", MainClickListener(activity, 3))
            }
            dialog.show()
            // Builder.show() returns the dialog, so Unit is returned explicitly.
            Unit
        }
        10 -> activity.checkForUpdate(manual = true)
        11 -> activity.drawer.closeDrawers()
        12 -> activity.focusCodeInput()
        13 -> {
            // Scanning stays paused during manual entry. On the system-keyboard path,
            // MainActivityListener clears this flag once the keyboard has appeared and then
            // hidden.
            activity.scanPaused = true
            activity.inactivityCheck?.cancel()
            if (activity.settingsStore.loadSettings().ownKeyboard) {
                // Keeps the system keyboard from opening on focus while the custom keypad dialog
                // is used.
                activity.code.showSoftInputOnFocus = false
                BarcodeDialog(activity, activity.code.text.toString(), ConfigCallback(activity, 7)).apply {
                    setOnDismissListener(MainDismissListener(activity, 0))
                }.show()
            } else {
                // A numeric input type brings up a digit keyboard. MainActivityListener restores
                // TYPE_CLASS_TEXT once the keyboard closes.
                activity.code.inputType = InputType.TYPE_CLASS_NUMBER
                activity.code.showSoftInputOnFocus = true
                activity.code.requestFocus()
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(activity.code, InputMethodManager.SHOW_IMPLICIT)
            }
            Unit
        }
        14 -> {
            val options = ScanOptions()
            options.setPrompt("Escanea un código de producto")
            options.setBeepEnabled(true)
            options.setOrientationLocked(false)
            activity.scanLauncher.launch(options)
        }
        // Submits whatever text the field currently holds, without checking it here.
        15 -> activity.submitCode(activity.code.text.toString())
        16 -> {
            // elapsedRealtime is monotonic, so this time never goes below one set here earlier, even
            // if the wall clock changes.
            activity.pageHiddenAt = SystemClock.elapsedRealtime()
            activity.hideProtector()
            activity.restartRefresh()
        }
        17 -> TabletSettingsStore(activity)
        else -> activity.finish()
    }
}
