/*
 * Puts admin actions behind a numeric password prompt, calling permitido when access is granted
 * and cancelado when the user backs out. authorizeAdmin calls permitido at once when there is no
 * active config or server id, or when the shared lastServerId and authorizedUntil fields still
 * hold a live authorization for the current server. Otherwise it builds the dialog, registers it
 * with the activity's dialog list, and hands permitido to the show listener and the cleanup to the
 * dismiss listener. The dialogShowing flag keeps a second prompt from opening while one is up.
 */
package app.solralor.ui

import android.app.AlertDialog
import android.os.SystemClock
import android.text.InputType
import android.view.WindowManager
import kotlin.jvm.internal.Ref

object AdminAuthDialog {
    @JvmField
    var lastServerId: String = ""
    /**
     * Deadline on the SystemClock.elapsedRealtime() clock. A cached authorization counts only
     * while the current time is below it, so the starting value of 0 never passes.
     */
    var authorizedUntil = 0L
    @JvmField
    var dialogShowing = false

    fun authorizeAdmin(
        activity: LoadingActivity,
        useCache: Boolean,
        permitido: () -> Any?,
        cancelado: () -> Any?
    ) {
        val app = activity.solralorApp
        val activeConfig = app.sqlService.activeConfig
        val serverId = app.activeServerId
        // With no active configuration or server there is nothing to check against, so access is
        // allowed.
        if (activeConfig == null || serverId.isBlank()) {
            permitido()
            return
        }
        // A success is reused for 2 minutes, only for the same server id. useCache = false always
        // prompts.
        if (useCache &&
            lastServerId == serverId &&
            SystemClock.elapsedRealtime() < authorizedUntil
        ) {
            permitido()
            return
        }
        // While a prompt is already open, a second call returns without calling either callback,
        // so that caller gets no answer at all.
        if (dialogShowing) {
            return
        }
        dialogShowing = true

        val passwordInput = ViewFactory.createEditText(activity, "Clave administrativa")
            .apply {
                // Numeric keypad with the digits masked.
                inputType = InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD
            }
        val content = ViewFactory.createVerticalLayout(activity).apply {
            setPadding(ViewFactory.dp(activity, 24), ViewFactory.dp(activity, 8), ViewFactory.dp(activity, 24), 0)
            addView(ViewFactory.createTextViewDefaultSize(activity, "Ingresa la clave master o la de un administrador nivel 1 del servidor conectado."))
            addView(passwordInput)
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle("Administración del solralor")
            .setView(content)
            .setPositiveButton("Autorizar", null)
            .setNegativeButton("Cancelar") { _, _ -> cancelado() }
            .create()

        val managedDialog = DialogHolder(dialog)
        activity.dialogs.register(managedDialog)

        // A cancel by Back or an outside tap also reports cancelado, as the Cancelar button does.
        dialog.setOnCancelListener {
            cancelado()
        }
        dialog.setOnDismissListener(DialogDismissListener(passwordInput, activity, managedDialog))
        dialog.setOnShowListener(DialogShowListener(dialog, passwordInput, app, activity, Ref.BooleanRef(), permitido, 0))
        dialog.show()
        // FLAG_SECURE keeps the password dialog out of screenshots and screen recordings.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
