package app.solralor.ui

import java.util.Base64

/**
 * Builds the Base64 fields that SqlService sends to the cloud API.
 */
internal object CloudPayloads {
    val endpoints: List<String> = listOf(
        "https://www.checkin.example/consultas.php",
        "https://www.cycling.example/consultas.php",
    )

    /** Plain (non URL-safe) Base64 of the text's UTF-8 bytes. */
    fun encodeBase64(s: String): String =
        Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8))
}
