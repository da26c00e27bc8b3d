/*
 * Handles the positive button of three confirmation dialogs, chosen by kind. Kind 0 adds a server
 * connection to the configuration screen's list, kind 1 removes one, and any other kind opens an
 * update's APK link in a browser. The secondary constructors fix the payload type for each case.
 * onClick casts activity and payload to match the kind, so a kind built through the primary
 * constructor must come with the matching activity and payload.
 */
package app.solralor.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import mx.com.nornelia.solralor.ConfigActivity
import mx.com.nornelia.solralor.MainActivity

class ConfirmClickListener(
    val kind: Int,
    val activity: LoadingActivity,
    val payload: Any?
) : DialogInterface.OnClickListener {
    /**
     * The update constructor passes kind 2, which reaches the else branch in onClick.
     */
    constructor(activity: MainActivity, actualizacion: ActualizacionSolralor) : this(2, activity, actualizacion)
    constructor(activity: ConfigActivity, server: ServerConnection, kind: Int) : this(kind = kind, activity = activity, payload = server)

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                val config = activity as ConfigActivity
                val server = payload as ServerConnection
                // The added server becomes current only when no current id is set: a blank current
                // takes the new server's id, and an existing one is kept.
                config.replaceServers(
                    config.serverList.copy(
                        connections = config.serverList.connections + server,
                        current = config.serverList.current.ifBlank { server.id }
                    ),
                    clearFirst = false
                )
            }
            1 -> {
                val config = activity as ConfigActivity
                val id = (payload as ServerConnection).id
                // Removing the current server leaves the current id as "", so no server is
                // selected. Unlike the add case, this call passes clearFirst as true.
                config.replaceServers(
                    config.serverList.copy(
                        connections = config.serverList.connections.filterNot { it.id == id },
                        current = if (config.serverList.current == id) "" else config.serverList.current
                    ),
                    clearFirst = true
                )
            }
            else -> {
                val main = activity as MainActivity
                val actualizacion = payload as ActualizacionSolralor
                // If no activity can open the link, the failure is caught and shown as an alert
                // instead of propagating out of the click.
                runCatching { main.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(actualizacion.apk))) }
                    .onFailure { main.showAlert("Actualización", "No se pudo abrir el navegador para descargar el APK.") }
            }
        }
    }
}
