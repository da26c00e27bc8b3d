/*
 * Drives a first-time setup from end to end on Robolectric and prints what the screens show.
 * MainActivity is built from the manifest's launch intent. The intent it starts for Configuración
 * is used to build ConfigActivity, where the server and terminal dialogs are filled by their field
 * hints. ConfigActivity is then destroyed and MainActivity is restarted so it reads the saved
 * setup. Every click is followed by a looper run, and each step waits for busy or status flags
 * before the next one, because the screens finish their work on later looper turns.
 */
package mx.com.nornelia.solralor

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import mx.com.nornelia.solralor.TestSupport.idleUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start (./run.sh CODE…), not a test: outside the default test run. It opens the launcher from the
 * manifest, does what a person at the tablet does on first use, then types each code of the
 * solralor.codes property with Enter and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = TestSupport.app()
        // The !! fails the run if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Inicio: ${launch.component!!.className}")
        val mainController = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val main = mainController.get()
        idleUntil { main.startupDone.isCompleted }
        println("Pantalla: ${main.status.text}")

        // No server yet: the admin key is not asked and the drawer opens.
        click(main, "Administrar")
        click(main, "Configuración")
        // Built from the intent that MainActivity actually started, so its extras carry over;
        // MainActivity is paused and stopped before ConfigActivity is set up, the order the system
        // would follow.
        val configController = Robolectric.buildActivity(ConfigActivity::class.java, shadowOf(main).nextStartedActivity)
        mainController.pause().stop()
        val config = configController.setup().get()
        idleUntil { !config.busy }

        // Labels must match exactly, including the leading symbol.
        click(config, "\u2795 Agregar servidor local")
        val serverDialog = ShadowAlertDialog.getLatestAlertDialog()
        fill(serverDialog, "Servidor / IP" to "127.0.0.1", "Puerto" to "3306", "Usuario" to "solralor",
            "Contraseña" to "solralor", "Base de datos" to "tienda")
        serverDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { !config.busy }
        click(config, "Probar y usar")
        idleUntil { !config.busy }
        closeDialog("Configuración, diálogo ")

        click(config, "Empresa, bodega, caja y lista")
        val terminalDialog = ShadowAlertDialog.getLatestAlertDialog()
        fill(terminalDialog, "Empresa" to "1", "Bodega" to "1", "Caja (publicidad)" to "1")
        terminalDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { !config.busy }
        closeDialog("Configuración, diálogo ")
        println("Configuración: ${config.terminal.text.toString().replace('\n', ' ')}")
        click(config, "Volver al solralor")
        configController.pause().stop().destroy()

        mainController.restart().resume()
        // Stops waiting once the reader is ready, or once autoRefresh is off, because no further
        // reconnect attempt is coming then.
        idleUntil { main.status.text.toString() == "● Lector listo" || !main.autoRefresh }
        println("Pantalla: ${main.status.text} · ${main.companyName.text}")

        // Splits on single spaces and drops blanks, so "a  b" gives two codes; with the property
        // unset, no codes are run.
        System.getProperty("solralor.codes").orEmpty().split(' ').filter(String::isNotBlank).forEach { code ->
            val searches = main.searchCounter
            val before = ShadowAlertDialog.getLatestAlertDialog()
            main.code.setText(code)
            main.code.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            // Sends the key-up as well, as a real key press would.
            main.code.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
            // Finishes when a new dialog is showing, or when a search has completed and the status
            // has left "Consultando…".
            idleUntil {
                val dialog = ShadowAlertDialog.getLatestAlertDialog()
                (dialog != before && dialog?.isShowing == true) ||
                    (main.searchCounter > searches && main.status.text.toString() != "Consultando\u2026")
            }
            println("\nCódigo $code")
            println("  Estado: ${main.status.text}")
            if (main.screen.visibility == View.VISIBLE) {
                println("  Producto: ${main.productName.text} · ${main.productPrice.text} · ${main.productUnit.text}")
            }
            closeDialog("  Diálogo ")
        }
    }

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun click(activity: Activity, text: String) {
        // Buttons are TextViews, so this finds labels and buttons alike; check throws
        // IllegalStateException when the view is disabled, and idleUntil { true } runs a single 50
        // ms looper slice.
        val view = views(activity.window.decorView).first { it is TextView && it.text.toString() == text }
        check(view.isEnabled) { "$text is disabled" }
        view.performClick()
        idleUntil { true }
    }

    private fun fill(dialog: AlertDialog, vararg fields: Pair<String, String>) {
        val inputs = views(dialog.window!!.decorView).filterIsInstance<EditText>()
        // Every given hint must match an EditText, or first throws; fields not listed keep
        // whatever they already hold.
        fields.forEach { (hint, value) -> inputs.first { it.hint == hint }.setText(value) }
    }

    /** Prints the dialog showing, if any, and closes it as a person would. */
    private fun closeDialog(prefix: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } ?: return
        val shadow = shadowOf(dialog)
        // Collapses blank lines and turns each remaining line break into " / ", so the message
        // prints on one line.
        println("$prefix«${shadow.title}»: ${shadow.message.toString().replace("\n\n", "\n").replace("\n", " / ")}")
        // Uses the negative button when there is one and it is visible, otherwise the positive
        // button.
        val close = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.takeIf { it.visibility == View.VISIBLE }
            ?: dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        close.performClick()
        idleUntil { !dialog.isShowing }
    }
}
