package mx.com.nornelia.solralor.sql

/**
 * Mode 2 gives a Throwable's cause, mode 3 a byte as two lowercase hex digits. The type
 * arguments come from where it is passed, so one class serves both.
 */
class ValueMapper<in T, out R>(private val mode: Int) : (T) -> R {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: T): R = when (mode) {
        2 -> (value as Throwable).cause
        else -> ((value as Byte).toInt() and 0xff).toString(16).padStart(2, '0')
    } as R
}
