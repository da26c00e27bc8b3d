/*
 * Checks a remote JSON manifest for a newer release and shows the outcome in the activity's update
 * text. When the user asked from the open drawer, the outcome also appears in a dialog. Package
 * lookup, download and validation run on Dispatchers.IO, and the view updates that follow run on
 * the caller's dispatcher, so notifyUpdate must be called from the main thread. Whatever happens,
 * activity.checkingUpdate is reset at the end.
 */
package app.solralor.ui

import android.app.AlertDialog
import android.view.Gravity
import app.common.CommonUtils.Companion.compareVersions
import app.common.CommonUtils.Companion.parseVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mx.com.nornelia.solralor.MainActivity
import java.net.URI
import java.util.concurrent.CancellationException

private const val UPDATE_MANIFEST = "https://updates.example/descargas/solralor_precios.json"
private const val PACKAGE_NAME = "mx.com.nornelia.solralor"

internal class UpdateNotifier(
    private val activity: MainActivity,
    private val showNoUpdateMessage: Boolean
) {
    suspend fun notifyUpdate(scope: CoroutineScope) {
        try {
            val release = withContext(Dispatchers.IO) {
                val current = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
                val manifest = ViewFactory.requestJson(UPDATE_MANIFEST, null, 8000)
                val latest = manifest.optString("version").trim()
                // Any failed check throws and is reported by the generic catch below as a failed
                // lookup.
                if (parseVersion(latest) == null || parseVersion(current) == null) throw IllegalArgumentException("Versión inválida en el manifiesto.")
                // A manifest without a package field counts as matching.
                if (manifest.optString("package", PACKAGE_NAME) != PACKAGE_NAME) throw IllegalArgumentException("El manifiesto corresponde a otra aplicación.")
                val apk = manifest.optString("apk").trim()
                val uri = URI(apk)
                // The APK link must be https, have a host and a non-blank path, and carry no user
                // info or fragment.
                if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null || uri.fragment != null || !(uri.path ?: "").isNotBlank()) throw IllegalArgumentException("URL de APK inválida.")
                val minimum = manifest.optString("min_version").trim()
                if (minimum.isNotEmpty() && parseVersion(minimum) == null) throw IllegalArgumentException("Versión mínima inválida.")
                if (minimum.isNotEmpty() && compareVersions(minimum, latest) > 0) throw IllegalArgumentException("La versión mínima supera la publicada.")
                // Returning null means no newer version, which is shown as up to date.
                if (compareVersions(latest, current) <= 0) return@withContext null
                // The update is required when force is set or the installed version is below
                // min_version: installed 1.2, latest 1.4 and minimum 1.3 give a required update.
                // Change notes are cut to 4000 characters.
                ActualizacionSolralor(latest, apk, manifest.optString("changes").take(4000), manifest.optBoolean("force", false) || (minimum.isNotEmpty() && compareVersions(current, minimum) < 0))
            }
            activity.actualizacionText.text = if (release == null) "La aplicación está actualizada" else "${if (release.requerida) "Actualización requerida" else "Nueva versión disponible"}: ${release.version}"
            // Dialogs appear only when requested, while the drawer is open and the window has
            // focus; otherwise only the text changes.
            if (showNoUpdateMessage && activity.drawer.isDrawerOpen(Gravity.START) && activity.hasWindowFocus()) {
                if (release == null) activity.showAlert("Actualización", "Ya tienes la versión publicada del solralor.")
                else {
                    val details = release.cambios.ifBlank { "Hay una nueva versión del solralor de precios disponible." }
                    AlertDialog.Builder(activity).setTitle("Lector de Precios ${release.version}").setMessage("$details\n\nSe abrirá la descarga de su APK. Instálalo como actualización, sin desinstalar.").setPositiveButton("Descargar APK", ConfirmClickListener(activity, release)).setNegativeButton("Cerrar", null).show()
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being reported as a
            // failed check.
            throw error
        } catch (error: Exception) {
            activity.actualizacionText.text = "Actualizaciones: no se pudo consultar"
            if (showNoUpdateMessage && activity.drawer.isDrawerOpen(Gravity.START) && activity.hasWindowFocus()) {
                activity.showAlert("Actualización", "No se pudo consultar el manifiesto del solralor. Intenta más tarde.")
            }
        } finally {
            activity.checkingUpdate = false
        }
    }
}
