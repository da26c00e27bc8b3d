/*
 * Wraps a byte array as a suspending block that asks the activity to decode it into a scaled
 * bitmap, or null.
 */
package app.solralor.ui

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import mx.com.nornelia.solralor.MainActivity

class BytesCoroutine(
    private val activity: MainActivity,
    private val bytes: ByteArray
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? = activity.decodeScaledBitmap(bytes)
}
