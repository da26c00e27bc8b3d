package app.solralor.ui

import android.graphics.Bitmap
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mx.com.nornelia.solralor.MainActivity

class PhotoDisplayTask(private val activity: MainActivity, private val requestId: Long, private val request: Product) {
    suspend operator fun invoke() {

    // Loading and decoding run off the main thread. Views are touched only after this returns.
    val bitmap: Bitmap? = withContext(Dispatchers.IO) { ProductPhotoLoader(activity, request)() }

    // Skip stale results from an earlier search or when the screen is no longer shown
    if (activity.searchCounter != requestId || !activity.screen.isShown) return

    activity.photo.setImageBitmap(bitmap)

    // A null bitmap clears any earlier photo and shows the placeholder.
    activity.photoPlaceholder.visibility = if (bitmap == null) View.VISIBLE else View.GONE

}
}
