package app.solralor.ui

import java.net.URI
import java.net.URISyntaxException

object SqlHosts {
    // Hosts whose queries are sent through the cloud API.
    val ALLOWED_HOSTS: Set<String> = setOf(
        "checkin.example", "www.checkin.example",
        "checkin-mx.example", "www.checkin-mx.example", "203.0.113.10"
    )

    // A scheme is added when missing so that URI can parse out the host.
    @Throws(URISyntaxException::class)
    fun extractHost(host: String): String {
        val urlStr = if ("://" in host) host.trim() else "mysql://${host.trim()}"
        // URI gives a null host when it cannot read the authority as a server name, and that case
        // becomes an error.
        return URI(urlStr).host ?: throw IllegalArgumentException("Servidor inválido.")
    }
}
