package app.solralor.ui

import kotlinx.coroutines.CoroutineScope
import mx.com.nornelia.solralor.MainActivity

internal class ChannelReceiveLambda(private val activity: MainActivity) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Codes are only processed once the startup load has completed
        activity.startupDone.await()

        // Codes are handled one at a time in arrival order; the loop ends when the channel closes.
        for (code in activity.channel) {
            activity.searchProduct(code)
        }
    }
}
