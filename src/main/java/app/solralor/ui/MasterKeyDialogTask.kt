/*
 * Runs the master-key check for an admin dialog, validating the key on the IO dispatcher. On
 * success it records the server and a two-minute window in AdminAuthDialog, then closes the dialog
 * and calls onAccepted. Otherwise the input shows an error. The positive button is re-enabled
 * whenever the dialog stays open without acceptance.
 */
package app.solralor.ui

import android.app.AlertDialog
import android.os.SystemClock
import android.widget.EditText
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mx.com.nornelia.solralor.SolralorApp

class MasterKeyDialogTask(
    private val dialog: AlertDialog,
    private val activity: LoadingActivity,
    private val serverId: String,
    private val app: SolralorApp,
    private val accepted: Ref.BooleanRef,
    private val onAccepted: () -> Unit,
    private val input: EditText,
    private val code: String
) {
    suspend operator fun invoke() {
        try {
            val ok = withContext(Dispatchers.IO) { ClaveValidator(code, app)() }

            // The dialog or activity may have gone away during the check. In that case views are
            // left untouched, and the finally block also sees the dialog as not showing.
            if (!dialog.isShowing || activity.isFinishing || activity.isDestroyed) return

            // A valid key is still refused unless serverId is the active server and a configuration
            // is active.
            if (ok && serverId == app.activeServerId && app.sqlService.activeConfig != null) {
                AdminAuthDialog.lastServerId = serverId

                // Authorization stays valid for two minutes
                AdminAuthDialog.authorizedUntil = SystemClock.elapsedRealtime() + 2 * 60_000L

                // Set before dismiss so the finally block leaves the positive button alone.
                accepted.element = true

                dialog.dismiss()

                onAccepted()

            } else {

                input.text.clear()

                input.error = "Clave no autorizada. Se requiere master o administrador nivel 1."

            }

        } catch (ex: CancellationException) {

            // Cancellation is rethrown so the coroutine stops instead of showing a server error.
            throw ex

        } catch (ex: Exception) {

            if (dialog.isShowing) {

                input.error = "No se pudo comprobar la clave con el servidor."

            }

        } finally {

            if (dialog.isShowing && !accepted.element) {

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true

            }

        }
    }
}
