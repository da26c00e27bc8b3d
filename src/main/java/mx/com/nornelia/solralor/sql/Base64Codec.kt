package mx.com.nornelia.solralor.sql

import java.util.Base64

/** Plain (non URL-safe) Base64, as the platform passes bytes. */
object Base64Codec {
    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    fun decode(text: String): ByteArray = Base64.getDecoder().decode(text)
}
