/*
 * Wires the positive button of an AlertDialog once it is shown, replacing the default click
 * handling with a DialogClickListener so the dialog does not close on its own. Kind 0 passes the
 * key-prompt arguments and any other kind the configuration-form arguments, casting the untyped
 * fields to match each constructor.
 */
package app.solralor.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.EditText
import kotlin.jvm.internal.Ref
import mx.com.nornelia.solralor.SolralorApp
import mx.com.nornelia.solralor.ConfigActivity

internal class DialogShowListener(
    private val dialog: AlertDialog,
    private val input: EditText,
    private val target: Any,
    private val view: KeyEvent.Callback,
    private val extra: Any,
    private val extra2: Any,
    private val kind: Int
) : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface?) {
        when (kind) {
            0 -> {
                // getButton only returns the button after the dialog is shown, which is why this
                // runs in onShow.
                val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                button.setOnClickListener(
                    DialogClickListener(
                        input,
                        target as SolralorApp,
                        dialog,
                        view as LoadingActivity,
                        extra as Ref.BooleanRef,
                        extra2 as Function0<Unit>
                    )
                )
            }
            else -> {
                val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                button.setOnClickListener(
                    DialogClickListener(
                        input,
                        target as android.widget.EditText,
                        view as android.widget.Spinner,
                        extra as android.widget.EditText,
                        dialog,
                        extra2 as ConfigActivity
                    )
                )
            }
        }
    }
}
