package app.solralor.ui

import android.app.AlertDialog
import android.os.SystemClock
import android.text.InputType
import android.view.WindowManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mx.com.nornelia.solralor.SolralorApp

object AdminAuthDialog {
    var lastClave: String = ""
    var authorizedUntil = 0L
    var dialogShowing = false

    fun authorizeAdmin(
        activity: LoadingActivity,
        useCache: Boolean,
        permitido: () -> Unit,
        cancelado: () -> Unit
    ) {
        val app = activity.application as SolralorApp
        val terminal = app.settings().terminal
        val clave = app.activeServerId
        // With no terminal or no active server there is nothing to check against, so access is
        // allowed.
        if (terminal == null || clave.isBlank()) {
            permitido()
            return
        }
        // A success is reused for 5 minutes, only for the same server id. useCache = false always
        // prompts.
        if (useCache &&
            lastClave == clave &&
            SystemClock.elapsedRealtime() < authorizedUntil
        ) {
            permitido()
            return
        }
        // While a dialog is open, a new request is dropped and neither callback runs for it.
        if (dialogShowing) {
            return
        }
        dialogShowing = true

        val passwordInput = ViewFactory.createEditText(activity, "Clave administrativa", singleLine = true)
            .apply {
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

        // Evita validar dos veces mientras hay una verificación en curso
        var active = false
        // Back or an outside tap reports cancellation. The Cancelar button reports it through its
        // own listener.
        dialog.setOnCancelListener {
            cancelado()
        }
        // This runs on every close path, so the open flag and the dialog registration are always
        // released.
        dialog.setOnDismissListener {
            dialogShowing = false
            KeyboardUtils.hideSoftKeyboard(passwordInput)
            activity.dialogs.unregister(managedDialog)
        }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (active) return@setOnClickListener
                // Blank input is ignored without disabling anything.
                val clave = passwordInput.text.toString().ifBlank { return@setOnClickListener }
                active = true
                passwordInput.isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                KeyboardUtils.hideSoftKeyboard(passwordInput)
                activity.runTask(
                    lifecycleTask {
                        val ok = withContext(Dispatchers.IO) {
                            app.database.connectionDao().validateClaveAndPermission(clave)
                        }
                        ok
                    },
                    onSuccess = { ok ->
                        active = false
                        if (ok) {
                            // The cache keys on the server that was active when validation
                            // finished.
                            lastClave = app.activeServerId
                            // 5 * 60 * 1000 = 300000 ms.
                            authorizedUntil =
                                SystemClock.elapsedRealtime() + 5 * 60 * 1000L
                            dialog.dismiss()
                            permitido()
                        } else {
                            passwordInput.isEnabled = true
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .isEnabled = true
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .isEnabled = true
                            activity.messageDialogs.showClaveAdminError()
                        }
                    },
                    onError = { error ->
                        active = false
                        passwordInput.isEnabled = true
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .isEnabled = true
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .isEnabled = true
                        activity.messageDialogs.showClaveAdminError(error)
                    }
                )
            }
        }
        dialog.show()
        // Blocks screenshots and screen capture of the dialog while it is shown.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
