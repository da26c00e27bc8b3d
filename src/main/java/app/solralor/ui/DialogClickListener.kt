/*
 * Handles the positive button of two dialogs, chosen by kind: 0 checks a numeric key and launches
 * MasterKeyDialogTask, any other value builds a Terminal from the configuration fields and runs
 * it. Both public constructors put their arguments into the same seven untyped slots, so each
 * branch casts them back in the order its constructor stored them. Because the listener is set on
 * the button itself, a failed check leaves the dialog open.
 */
package app.solralor.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import mx.com.nornelia.solralor.SolralorApp
import mx.com.nornelia.solralor.ConfigActivity

internal class DialogClickListener private constructor(
    private val input: EditText,
    private val target: Any?,
    private val dialog: AlertDialog,
    private val view: KeyEvent.Callback?,
    private val extra: Any?,
    private val activity: Any?,
    private val kind: Int
) : View.OnClickListener {

    /**
     * Configuration form: company, warehouse, spinner and box inputs go into input, target, view
     * and extra, with kind 1.
     */
    constructor(
        companyInput: EditText,
        warehouseInput: EditText,
        listSpinner: Spinner,
        boxInput: EditText,
        dialog: AlertDialog,
        activity: ConfigActivity
    ) : this(companyInput, warehouseInput, dialog, listSpinner, boxInput, activity, 1)

    /**
     * Key prompt: the app, activity, flag and callback go into target, view, extra and activity,
     * with kind 0.
     */
    constructor(
        input: EditText,
        app: SolralorApp,
        dialog: AlertDialog,
        activity: LoadingActivity,
        accepted: Ref.BooleanRef,
        onAccepted: Function0<Unit>
    ) : this(input, app, dialog, activity, accepted, onAccepted, 0)

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val app = target as SolralorApp
                val self = this.view as LoadingActivity
                val accepted = extra as Ref.BooleanRef
                val onAccepted = activity as Function0<Unit>
                val raw = input.text.toString().trim()
                // Accepts 1 to 80 ASCII digits after trimming; an empty field or "12a" sets the
                // error and keeps the dialog open.
                if (raw.length !in 1..80 || !raw.all { it in '0'..'9' }) {
                    input.error = "Ingresa una clave numérica válida."
                    return
                }
                val serverId = app.activeServerId
                // Disabled before launching, so a second tap cannot start another task while the
                // first one runs.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                self.lifecycleScope.launch { MasterKeyDialogTask(dialog, self, serverId, app, accepted, onAccepted, input, raw)() }
            }
            else -> {
                val activity = activity as ConfigActivity
                // Blank or non-numeric fields become 0; the list is the spinner position minus
                // one, so the first entry gives -1.
                val terminal = Terminal(
                    input.text.toString().toIntOrNull() ?: 0,
                    (target as EditText).text.toString().toIntOrNull() ?: 0,
                    (this.view as Spinner).selectedItemPosition - 1,
                    (extra as EditText).text.toString().toIntOrNull() ?: 0
                )
                try {
                    terminal.validate()
                    dialog.dismiss()
                    // Dismissed only after validate returns; any exception message instead becomes
                    // the error on the first input.
                    activity.runTask(TargetAction(1, activity, terminal), complete = ConfigCallback(activity, 6))
                } catch (error: Exception) {
                    input.error = error.message
                }
            }
        }
    }
}
