/*
 * Handles a dialog button press by saving the image fit held in a shared int reference, then
 * rescaling the photo, closing the drawer and confirming with a toast.
 */
package app.solralor.ui

import android.content.DialogInterface
import android.widget.Toast
import kotlin.enums.EnumEntries
import kotlin.jvm.internal.Ref
import mx.com.nornelia.solralor.MainActivity

class ImageSettingsClickListener(
    private val activity: MainActivity,
    private val modes: EnumEntries<ImageFit>,
    private val index: Ref.IntRef
) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface?, which: Int) {
        try {
            // The mode comes from index.element, not from which; an out-of-range index throws and
            // is reported through the alert below.
            activity.settingsStore.saveSettings(
                activity.settingsStore.loadSettings().copy(photoMode = modes[index.element])
            )
            activity.updatePhotoScale(); activity.drawer.closeDrawers()
            Toast.makeText(activity, "Ajuste de imagen guardado", Toast.LENGTH_SHORT).show()
        } catch (exception: Exception) {
            activity.showAlert("No se pudo guardar", "Vuelve a elegir el ajuste de imagen.")
        }
    }
}
