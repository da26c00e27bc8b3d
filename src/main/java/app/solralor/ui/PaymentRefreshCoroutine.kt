/*
 * Re-checks the payment status, then updates the payment notice, license and status labels and
 * shows an alert with the outcome. Whatever happens, the finally block clears the checking flag,
 * hides the progress bar and refocuses the code input.
 */
package app.solralor.ui

import android.view.View
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mx.com.nornelia.solralor.MainActivity

class PaymentRefreshCoroutine(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Only the refresh call runs on the IO dispatcher; the view updates after it run back
            // in the calling context.
            val active = withContext(Dispatchers.IO) { activity.solralorApp.apiClient.refresh() }
            activity.updatePaymentNotice()
            activity.licenseText.text = "Licencia: ${activity.solralorApp.apiClient.getStatusText()}"
            activity.status.text = if (active) "● Lector listo" else "Pago aún no confirmado"
            activity.showAlert(
                "Actualizar pago",
                if (active) {
                    "Pago actualizado. Tu suscripción está vigente y ya puedes consultar precios."
                } else {
                    "El pago aún no aparece confirmado. Verifica que se haya aplicado a este dispositivo e inténtalo de nuevo."
                }
            )
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the generic handler below doesn't report it as a
            // connection failure.
            throw exception
        } catch (exception: Exception) {
            activity.updatePaymentNotice()
            activity.showAlert(
                "Actualizar pago",
                "No se pudo conectar para comprobar el pago. Revisa tu conexión a Internet e inténtalo de nuevo."
            )
        } finally {
            activity.paymentChecking = false
            activity.progress.visibility = View.GONE
            activity.focusCodeInput()
        }
    }
}
