package app.solralor.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import mx.com.nornelia.solralor.MainActivity

class ListenerRegistry(val activity: MainActivity) {
    /**
     * Iteration sees a snapshot, so listeners can be added or removed while others are iterated.
     */
    val listeners: java.util.concurrent.CopyOnWriteArrayList<Any> = java.util.concurrent.CopyOnWriteArrayList<Any>()
    var callback: FunctionReferenceImpl? = null
}
