/*
 * Runs ChannelReceiveLambda each time the activity reaches STARTED, cancels it when the lifecycle
 * drops below STARTED, and restarts it on the next start.
 */
package app.solralor.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import mx.com.nornelia.solralor.MainActivity

internal class LifecycleCollectLambda(private val activity: MainActivity) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.lifecycle.repeatOnLifecycle(
            Lifecycle.State.STARTED,
            ChannelReceiveLambda(activity)
        )
    }
}
