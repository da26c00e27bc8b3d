/*
 * Coroutine body that returns whatever the application's connection store loads, typed as Any? for
 * its caller.
 */
package app.solralor.ui

import kotlinx.coroutines.CoroutineScope
import mx.com.nornelia.solralor.MainActivity

internal class ConfigValueLambda(private val activity: MainActivity) :
    suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        return activity.solralorApp.connectionStore.load()
    }
}
