/*
 * Receives the result of a finished task and applies it to the screen that started it, with kind
 * choosing how. Kinds 0, 2, 4 and 6 store a ConnectionState on the ConfigActivity and refresh its
 * view, and kind 2 also confirms the active server. Kinds 1 and 5 open the add dialog for a
 * ServerConnection, and kind 3 reports a Boolean connection test. Any other kind sends a String to
 * MainActivity.submitCode. The owner and value casts throw ClassCastException when the kind does
 * not match the activity or result type.
 */
package app.solralor.ui

import mx.com.nornelia.solralor.ConfigActivity
import mx.com.nornelia.solralor.MainActivity

class ConfigCallback(
    private val owner: LoadingActivity,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val state = value as ConnectionState
                val config = owner as ConfigActivity
                config.serverList = state
                config.refreshView()
                // The extra is removed before opening, so a later kind 0 result on the same intent
                // does not open the display settings again.
                if (config.intent.getBooleanExtra("abrir_presentacion", false)) {
                    config.intent.removeExtra("abrir_presentacion")
                    config.showDisplaySettings()
                }
            }
            1 -> {
                val connection = value as ServerConnection
                (owner as ConfigActivity).showAddDialog(connection)
            }
            2 -> {
                val state = value as ConnectionState
                val config = owner as ConfigActivity
                config.serverList = state
                config.refreshView()
                config.showAlert("Servidor activo", "Conexión comprobada. Las consultas usarán este servidor.")
            }
            3 -> {
                val ok = value as Boolean
                (owner as ConfigActivity).showAlert("Prueba de conexión", if (ok) "Conexión correcta." else "No se recibió confirmación del servidor.")
            }
            4 -> {
                val state = value as ConnectionState
                val config = owner as ConfigActivity
                config.serverList = state
                config.refreshView()
            }
            5 -> {
                val connection = value as ServerConnection
                (owner as ConfigActivity).showAddDialog(connection)
            }
            6 -> {
                val state = value as ConnectionState
                val config = owner as ConfigActivity
                config.serverList = state
                config.refreshView()
            }
            else -> (owner as MainActivity).submitCode(value as String)
        }
    }
}
