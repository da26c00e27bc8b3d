/*
 * Answers ServerRepository.query by building a connection JSON from a ServerConnection and handing
 * it to MySqlAndroidClient, which speaks the MySQL protocol by calling back into call with an
 * operation name and JSON arguments. call keeps one socket across those callbacks. mysqlOpen
 * creates it, mysqlRead and mysqlWrite move Base64-encoded bytes over it, mysqlTls replaces it
 * with a TLS socket layered on top, and mysqlClose drops it. digest hashes bytes for the client.
 * Reads, writes and TLS need an earlier mysqlOpen, or open() throws.
 */
package mysql

import app.solralor.ui.ServerConnection
import app.solralor.ui.ServerRepository
import app.solralor.ui.SqlHosts
import mx.com.nornelia.solralor.MySqlAndroidClient
import mx.com.nornelia.solralor.sql.Base64Codec
import mx.com.nornelia.solralor.sql.Json
import mx.com.nornelia.solralor.sql.Plataforma
import mx.com.nornelia.solralor.sql.int
import mx.com.nornelia.solralor.sql.rows
import mx.com.nornelia.solralor.sql.text
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Runs MySqlAndroidClient over a plain socket: the platform operations it calls are done here.
 */
internal class SocketSqlBackend : ServerRepository, Plataforma {
    /**
     * The client receives this object as its platform, so every protocol step it runs comes back
     * through call below.
     */
    private val client = MySqlAndroidClient(this)
    /**
     * Shared by all operations. It is null before mysqlOpen and after mysqlClose, and holds the
     * TLS socket once mysqlTls has run.
     */
    private var socket: Socket? = null

    override fun query(cfg: ServerConnection, sql: String, params: List<Any?>): List<Map<String, Any?>> {
        // Keys are the names the client's config JSON uses; TLS stays off for this backend.
        val config = mapOf(
            "host" to SqlHosts.extractHost(cfg.host),
            "puerto" to cfg.port,
            "usuario" to cfg.user,
            "clave" to cfg.password,
            "baseDatos" to cfg.database,
            "tls" to false,
        )
        // The parameters travel as a JSON array, and the client's JSON answer is turned into row
        // maps by rows.
        return rows(Json.parse(client.execute(Json.stringify(config), sql, Json.stringify(params), false)))
    }

    /** cerrar asks for mysqlClose, which closes the socket. */
    override fun close() = client.cerrar()

    override fun call(op: String, json: String): String {
        // Each operation gets its arguments as one JSON object and answers with one, here an empty
        // object unless data is returned.
        val args = Json.obj(json)
        val answer: Map<String, Any?> = when (op) {
            "mysqlOpen" -> {
                // The same timeouts as DirectSqlBackend: 10 s to connect and 30 s per read.
                socket = Socket().apply {
                    // Port defaults to 3306 when absent, and connect gives up after 10 s.
                    connect(InetSocketAddress(text(args, "host"), int(args, "port", 3306)), 10000)
                    soTimeout = 30000
                }
                emptyMap()
            }
            "mysqlRead" -> mapOf("data" to Base64Codec.encode(read(int(args, "count", 0))))
            "mysqlWrite" -> {
                open().getOutputStream().apply {
                    write(Base64Codec.decode(text(args, "data")))
                    flush()
                }
                emptyMap()
            }
            "mysqlTls" -> {
                val plain = open()
                // Layered over the open socket with autoClose true, so closing the TLS socket also
                // closes the plain one. The host is given for the TLS session.
                val secure = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(plain, text(args, "host"), plain.port, true) as SSLSocket
                // The handshake finishes before the field is swapped, so a failed handshake leaves
                // the plain socket stored.
                secure.startHandshake()
                socket = secure
                emptyMap()
            }
            "mysqlClose" -> {
                socket?.let {
                    // The field is cleared before close, so a throwing close still leaves no
                    // socket, and a second mysqlClose does nothing.
                    socket = null
                    it.close()
                }
                emptyMap()
            }
            "mysqlAuthenticated" -> emptyMap()
            "digest" -> mapOf(
                "data" to Base64Codec.encode(
                    MessageDigest.getInstance(text(args, "algorithm")).digest(Base64Codec.decode(text(args, "data")))
                )
            )
            else -> throw IllegalArgumentException("Operación de plataforma desconocida: $op")
        }
        return Json.stringify(answer)
    }

    private fun open(): Socket = socket ?: throw IllegalStateException("La conexión SQL no está abierta")

    /** Reads count bytes, or fewer when the server closes the connection first. */
    private fun read(count: Int): ByteArray {
        val bytes = ByteArray(count)
        val input = open().getInputStream()
        var done = 0
        while (done < count) {
            // For example, count 10 with the server sending 4 bytes and then closing gives read -1
            // on the next pass, so 4 bytes are returned.
            val read = input.read(bytes, done, count - done)
            if (read < 0) break
            done += read
        }
        return bytes.copyOf(done)
    }
}
