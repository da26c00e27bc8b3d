package app.solralor.ui

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.FunctionReferenceImpl

// The activity's open dialogs, dismissed when the activity ends.
class ListenerRegistry(val activity: LoadingActivity) {
    /**
     * Iteration sees a snapshot, so listeners can be added or removed while others are iterated.
     */
    val listeners = CopyOnWriteArrayList<DialogHolder>()
    var callback: FunctionReferenceImpl? = null

    fun register(holder: DialogHolder) {
        listeners.add(holder)
    }

    fun unregister(holder: DialogHolder) {
        listeners.remove(holder)
    }

    fun dismissAll() {
        // Dismissing a dialog unregisters it while the others are iterated.
        for (holder in listeners) holder.dialog.dismiss()
    }
}
