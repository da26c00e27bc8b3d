/*
 * Refreshes the API client while ignoring failures, loads the stored connection state, tries to
 * connect to its current server, and returns that state whatever the connection outcome.
 */
package app.solralor.ui

import kotlinx.coroutines.CoroutineScope
import mx.com.nornelia.solralor.MainActivity

class RefreshCoroutine(private val activity: MainActivity) : suspend (CoroutineScope) -> ConnectionState {
    override suspend fun invoke(scope: CoroutineScope): ConnectionState {
        runCatching { activity.solralorApp.apiClient.refresh() }
        val connection = activity.solralorApp.connectionStore.load()
        connection.findCurrent()?.let { runCatching { activity.solralorApp.connectServer(it) } }
        return connection
    }
}
