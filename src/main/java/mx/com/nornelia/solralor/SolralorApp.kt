/*
 * Holds app-wide services, each created lazily on first access, plus the id of the server whose
 * connection was last confirmed. connectServer and disconnectServer are synchronized on the app
 * instance, so changes to activeServerId and to the SQL connection do not interleave.
 */
package mx.com.nornelia.solralor

import android.app.Application
import app.solralor.ui.ConnectionStore
import app.solralor.ui.LicenseManager
import app.solralor.ui.ModeFactory
import app.solralor.ui.QueryExecutor
import app.solralor.ui.ServerConnection
import app.solralor.ui.SqlService
import app.solralor.ui.TabletSettingsStore

class SolralorApp : Application() {

    @Volatile
    var activeServerId: String = ""
        private set

    val connectionStore by lazy { ConnectionStore(this) }
    val sqlService by lazy { SqlService() }
    val queryExecutor by lazy { QueryExecutor(sqlService) }
    val settings by lazy { TabletSettingsStore(this) }
    val apiClient by lazy { LicenseManager(this) }
    /**
     * A Lazy built from ModeFactory code 2; nothing is created until its value is first read.
     */
    val sqlHolder = lazy(ModeFactory(this, 2))

    @Synchronized
    fun connectServer(config: ServerConnection) {
        // Reconnect only when the target changed or no connection is open
        if (activeServerId != config.id || sqlService.activeConfig == null) {
            // The id is cleared before testing, so a failed test that throws leaves no stale
            // active server recorded.
            activeServerId = ""
            if (!sqlService.testConnection(config)) throw IllegalStateException("El servidor no confirmó la conexión.")
            activeServerId = config.id
        }
    }

    @Synchronized
    fun disconnectServer() {
        // Also locks sqlService, so clearing the config and closing the backend do not interleave
        // with other code synchronized on it.
        synchronized(sqlService) {
            sqlService.activeConfig = null
            sqlService.backend.close()
        }
        activeServerId = ""
    }
}
