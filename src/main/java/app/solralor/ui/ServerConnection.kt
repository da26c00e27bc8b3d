/*
 * One saved database server. A new instance gets a random UUID id unless one is given. validate
 * rejects a blank host, user or database, or a port outside 1 to 65535, and throws with the
 * message of the first rule that fails.
 */
package app.solralor.ui

import java.util.UUID

data class ServerConnection(
    @JvmField val id: String = UUID.randomUUID().toString(),
    val description: String = "Servidor local",
    val host: String = "",
    val port: Int = 3306,
    val user: String = "",
    val password: String = "",
    val database: String = "",
    val type: String = "LOCAL",
    val group: Int = 0,
) {
    fun isCloudHost(): Boolean = type == "NUBE"

    fun validate() {
        require(host.isNotBlank()) { "Captura el servidor." }
        require(port in 1..65535) { "El puerto debe estar entre 1 y 65535." }
        require(user.isNotBlank()) { "Captura el usuario." }
        require(database.isNotBlank()) { "Captura la base de datos." }
    }
}
