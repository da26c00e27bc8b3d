package mx.com.nornelia.solralor

import android.app.Application
import ui.ApiClient
import ui.ConnectionManager
import ui.DatabaseManager
import ui.LocalStore
import app.solralor.ui.ServerConnection
import ui.SettingsManager

class SolralorApp : Application() {

    @Volatile
    private var activeServerId: String = ""

    val database by lazy { DatabaseManager(this) }
    val connectionManager by lazy { ConnectionManager() }
    val localStore by lazy { LocalStore(this) }
    val settings by lazy { SettingsManager(this) }
    val apiClient by lazy { ApiClient(this) }

    @Synchronized
    fun connectServer(config: ServerConnection) {
        // Reconnect only when the target changed or no connection is open
        if (activeServerId != config.id || connectionManager.activeConfig == null) {
            // The id is cleared before connecting, so a connect that fails or throws leaves no
            // stale id. The next call then retries instead of treating the old server as still
            // active.
            activeServerId = ""
            if (!connectionManager.connect(config)) throw IllegalStateException("El servidor no confirmó la conexión.")
            activeServerId = config.id
        }
    }

    @Synchronized
    fun disconnectServer() {
        val manager = connectionManager
        synchronized(manager) {
            manager.activeConfig = null
            manager.pool.close()
        }
        activeServerId = ""
    }
}
