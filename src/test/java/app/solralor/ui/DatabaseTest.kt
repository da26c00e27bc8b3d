/*
 * Checks SqlService, QueryExecutor, SqlFormatter.bindParams, CommonUtils.parseSqlParameters and
 * MySqlAndroidClient. The service tests reach servers through TestSupport connections. The
 * protocol tests give MySqlAndroidClient a Script platform: its queued bytes are what the server
 * says, and it records the hex of every client write and the name of every other operation. The
 * companion builds those server packets and the expected client packets byte by byte, so each test
 * can assert the exact handshake, scramble and command bytes.
 */
package app.solralor.ui

import app.common.CommonUtils
import mx.com.nornelia.solralor.MySqlAndroidClient
import mx.com.nornelia.solralor.TestSupport
import mx.com.nornelia.solralor.sql.Base64Codec
import mx.com.nornelia.solralor.sql.Json
import mx.com.nornelia.solralor.sql.Plataforma
import mx.com.nornelia.solralor.sql.int
import mx.com.nornelia.solralor.sql.text
import mysql.SocketSqlBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.sql.SQLException
import java.util.HexFormat

// The SQL clients against the stand-in MariaDB and cloud API, the parameter rules, and the wire
// client's authentication branches replayed from scripted server packets.
class DatabaseTest {
    // fotosmercancia.foto of 00042 (stubs/schema.sql) in Base64.
    private val photo = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mN4ViFCEmIY1TCqYfhqAACGSXIQjerQEgAAAABJRU5ErkJggg=="

    @Test
    fun wireClientReturnsRowsWithBinaryColumnsInBase64() {
        // testConnection must succeed and store the same ServerConnection object as activeConfig
        // before query uses it.
        val sql = SqlService()
        val server = TestSupport.localServer()
        assertTrue(sql.testConnection(server))
        assertSame(server, sql.activeConfig)
        // The %s and ? placeholders are mixed and share one positional order, so the three list
        // values fill them left to right.
        val rows = sql.query(
            "SELECT a.codigo, a.nombre, a.precio, f.foto FROM almacen a LEFT JOIN fotosmercancia f ON f.codigo = a.codigo " +
                "WHERE a.codigo IN (%s, ?, %s) ORDER BY a.id",
            listOf("JAB-500", "00042", "7501000000017"),
        )
        // Values as the wire client's text (JDBC would give BigDecimal), in column order.
        assertEquals(
            listOf(
                mapOf("codigo" to "00042", "nombre" to "Aceite vegetal", "precio" to "100.00", "foto" to photo),
                mapOf("codigo" to "7501000000017", "nombre" to "Arroz blanco 1 kg", "precio" to "32.50", "foto" to null),
                mapOf("codigo" to "JAB-500", "nombre" to "Jabón de tocador", "precio" to "18.00", "foto" to null),
            ),
            rows,
        )
    }

    @Test
    fun wrongPasswordGivesTheClientsSpanishErrorAndClearsTheServer() {
        val sql = SqlService()
        val bad = TestSupport.localServer(password = "incorrecta")
        // queryWith uses the given server directly, and the failure surfaces with the client's
        // Spanish text.
        val error = assertThrows(IllegalStateException::class.java) { sql.queryWith(bad, "SELECT 1", emptyList()) }
        assertEquals("Acceso denegado por MySQL. Revisa usuario y contraseña.", error.message)
        // A good test followed by a failing one leaves activeConfig null, so a failed test also
        // clears a server that worked before.
        assertTrue(sql.testConnection(TestSupport.localServer()))
        assertFalse(sql.testConnection(bad))
        assertNull(sql.activeConfig)
    }

    // MariaDB switches edsolralor to client_ed25519, which the wire client refuses; JDBC serves it.
    @Test
    fun ed25519UserIsServedByTheJdbcFallback() {
        val sql = SqlService()
        assertTrue(sql.testConnection(TestSupport.localServer(user = "edsolralor")))
        // @p1 is zero-based and takes the second list value, while %s takes the first.
        val rows = sql.query(
            "SELECT a.codigo, a.precio, f.foto FROM almacen a JOIN fotosmercancia f ON f.codigo = a.codigo " +
                "WHERE a.kgmpza = %s AND a.codigo = @p1 AND f.foto IS NOT NULL",
            listOf("Pza", "00042"),
        )
        assertEquals(listOf(mapOf("codigo" to "00042", "precio" to BigDecimal("100.00"), "foto" to photo)), rows)
        // Column lookup also works with upper-case names on this path.
        assertEquals("00042", rows[0]["CODIGO"])
    }

    // Nothing listens on 3307, so only the cloud SQL API can answer.
    @Test
    fun cloudHostQueriesGoThroughTheCloudSqlApi() {
        val sql = SqlService()
        val cloud = ServerConnection(
            description = "Nube", host = "checkin.example", port = 3307, user = "solralor", password = "solralor",
            database = "tienda", type = "NUBE", group = 7,
        )
        assertTrue(sql.testConnection(cloud))
        assertEquals(
            listOf(mapOf("codigo" to "JAB-500", "nombre" to "Jabón de tocador", "precio" to "18.00")),
            sql.query("SELECT codigo, nombre, precio FROM almacen WHERE codigo = %s", listOf("JAB-500")),
        )
    }

    @Test
    fun bindParamsFillsPlaceholdersOutsideQuotesAndComments() {
        // 5, NULL, 1 and '' show how a number, null, true and an empty string are written; "a\n"
        // becomes a hex literal converted to utf8mb4.
        assertEquals(
            "SELECT 5, CONVERT(0x610a USING utf8mb4), NULL, 1, '' FROM t WHERE a='?' AND b=\"%s\" AND c='it\\'s ?' " +
                "AND e=`?` AND f=1--1.50 -- ?\n/* %s */# ?",
            SqlFormatter.bindParams(
                "SELECT ?, %s, ?, ?, ? FROM t WHERE a='?' AND b=\"%s\" AND c='it\\'s ?' " +
                    "AND e=`?` AND f=1--? -- ?\n/* %s */# ?",
                listOf(5, "a\n", null, true, "", Json.Number("1.50")),
            ),
        )
        // Too few values fails with a different message for ? than for %s; a value left over
        // because the only ? is quoted gives the surplus message.
        assertEquals("Failed requirement.", assertThrows(IllegalArgumentException::class.java) { SqlFormatter.bindParams("a=?", emptyList()) }.message)
        assertEquals("Faltan parámetros SQL", assertThrows(IllegalArgumentException::class.java) { SqlFormatter.bindParams("a=%s", emptyList()) }.message)
        assertEquals("Sobran parámetros SQL", assertThrows(IllegalArgumentException::class.java) { SqlFormatter.bindParams("a='?'", listOf(1)) }.message)
    }

    @Test
    fun parseSqlParametersRewritesPercentQuestionAndNumberedPlaceholders() {
        // Bare %s and @pN become ?, but %s joined to letters ("a%s", "%sx") is left alone. Values
        // are listed in the order the markers appear.
        assertEquals(
            PreparedQuery(
                "SELECT ?,?, ? FROM t WHERE a='%s ? @p1' AND b=a%s AND c=%sx AND d=? /* ? */ -- @p0\n AND e=? # %s",
                arrayListOf("x", "x", 2, 2, null),
            ),
            CommonUtils.parseSqlParameters(
                "SELECT %s,@p0, ? FROM t WHERE a='%s ? @p1' AND b=a%s AND c=%sx AND d=@p1 /* ? */ -- @p0\n AND e=? # %s",
                listOf("x", 2, null),
            ),
        )
        val mismatch = "La cantidad de parámetros SQL no coincide con la consulta."
        // Two values for one ? is a mismatch, and so is @p1 when only value 0 exists.
        assertEquals(mismatch, assertThrows(IllegalArgumentException::class.java) { CommonUtils.parseSqlParameters("a=?", listOf(1, 2)) }.message)
        assertEquals(mismatch, assertThrows(IllegalArgumentException::class.java) { CommonUtils.parseSqlParameters("a=@p1", listOf(1)) }.message)
    }

    @Test
    fun queryExecutorGivesConnectionErrorAndTimeoutResults() {
        // The port is taken from a socket that is closed at once, so nothing answers the
        // connection.
        val freePort = ServerSocket(0).use { it.localPort }
        val sql = SqlService().apply { activeConfig = TestSupport.localServer(port = freePort) }
        val executor = QueryExecutor(sql)
        // A refused connection gives an error result with the flag false, while a timeout gives
        // true.
        assertEquals(
            ResultadoConsultaMovil(error = SqlErrorInfo("Error de conexión", "No se pudo consultar la base de datos. Revisa el servidor, puerto, base y credenciales.", false)),
            executor.execute("SELECT 1", emptyList()),
        )
        // A timeout two causes deep, as a driver wraps it.
        SqlService::class.java.getDeclaredField("backend").apply { isAccessible = true }.set(sql, object : ServerRepository {
            override fun close() = Unit
            override fun query(serverConfig: ServerConnection, sql: String, params: List<Any?>): List<Map<String, Any?>> =
                throw IllegalStateException("envoltura", SQLException("consulta", SocketTimeoutException("Read timed out")))
        })
        val slow = "El servidor tardó demasiado. Comprueba la red y vuelve a intentar."
        assertEquals(ResultadoConsultaMovil(error = SqlErrorInfo("Tiempo agotado", slow, true)), executor.execute("SELECT 1", emptyList()))
        assertEquals(slow, assertThrows(SqlException::class.java) { executor.query("SELECT 1", emptyList()) }.message)
    }

    // The wire client's authentication branches against scripted server packets.
    @Test
    fun cachingSha2FastAuthSendsTheSha256ScrambleAndLogsIn() {
        // The server sends the greeting, then the fast-auth marker 1, 3, then OK. oneRow answers
        // SET NAMES and the query.
        val script = Script(pk(0, greeting("caching_sha2_password")), pk(2, bytes(1, 3)), pk(3, OK), *oneRow("1"))
        assertEquals("""[{"n":"1"}]""", MySqlAndroidClient(script).execute(CONFIG, "SELECT 1 AS n", "[]", false))
        val pw = "pw".encodeToByteArray()
        // The expected caching_sha2_password scramble is SHA-256(pw) XORed with
        // SHA-256(SHA-256(SHA-256(pw)) followed by the 20-byte seed).
        val scramble = xor(sha("SHA-256", pw), sha("SHA-256", sha("SHA-256", sha("SHA-256", pw)), SEED))
        assertEquals(
            listOf(
                hex(pk(1, PREFIX + z("u") + bytes(32) + scramble + z("db") + z("caching_sha2_password"))),
                hex(pk(0, bytes(3) + "SET NAMES utf8mb4".encodeToByteArray())),
                hex(pk(0, bytes(3) + "SELECT 1 AS n".encodeToByteArray())),
            ),
            script.sent,
        )
        assertEquals(listOf("mysqlOpen", "mysqlAuthenticated"), script.ops)
    }

    @Test
    fun fullAuthWithoutTlsIsRefusedBeforeThePasswordIsSent() {
        // Marker 1, 4 asks for full authentication on a greeting that offers TLS while the config
        // has TLS off.
        val script = Script(pk(0, greeting("caching_sha2_password", tls = true)), pk(2, bytes(1, 4)))
        val error = assertThrows(IllegalArgumentException::class.java) { MySqlAndroidClient(script).execute(CONFIG, "SELECT 1", "[]", false) }
        assertEquals("El servidor exige TLS para completar la autenticación de este usuario.", error.message)
        // Only the handshake response was written, so the password was never sent in full.
        assertEquals(1, script.sent.size)
        assertEquals(listOf("mysqlOpen", "mysqlClose"), script.ops)
        // The greeting here lacks the SSL capability, so a config asking for TLS is refused before
        // anything is written.
        val plain = Script(pk(0, greeting("caching_sha2_password")))
        val tlsConfig = CONFIG.dropLast(1) + ""","tls":true}"""
        val refused = assertThrows(IllegalArgumentException::class.java) { MySqlAndroidClient(plain).execute(tlsConfig, "SELECT 1", "[]", false) }
        assertEquals("El servidor MySQL no ofrece TLS", refused.message)
        assertEquals(emptyList<String>(), plain.sent)
    }

    @Test
    fun pluginSwitchRehashesWithTheNewSeedAndUnknownPluginsAreRefused() {
        val seed = ByteArray(20) { (0x40 + it).toByte() }
        val script = Script(
            pk(0, greeting("caching_sha2_password")), pk(2, bytes(0xfe) + z("mysql_native_password") + seed + bytes(0)), pk(4, OK), *oneRow("7"),
        )
        assertEquals("""[{"n":"7"}]""", MySqlAndroidClient(script).execute(CONFIG, "SELECT 7 AS n", "[]", false))
        val pw = "pw".encodeToByteArray()
        // The native scramble uses the switch seed, not the greeting's: SHA-1(pw) XOR SHA-1(seed
        // followed by SHA-1(SHA-1(pw))).
        assertEquals(hex(pk(3, xor(sha("SHA-1", pw), sha("SHA-1", seed, sha("SHA-1", sha("SHA-1", pw)))))), script.sent[1])

        val unknown = Script(pk(0, greeting("sha256_password")))
        val error = assertThrows(IllegalStateException::class.java) { MySqlAndroidClient(unknown).execute(CONFIG, "SELECT 1", "[]", false) }
        // A plugin the client does not handle is refused with nothing written, and the connection
        // is closed.
        assertEquals("El servidor requiere un método de autenticación SQL no compatible: sha256_password", error.message)
        assertEquals(emptyList<String>(), unknown.sent)
        assertEquals(listOf("mysqlOpen", "mysqlClose"), unknown.ops)
    }

    @Test
    fun serverErrorCodesGiveSpanishMessagesAndTheNextCallReconnects() {
        // Error 1049 during login maps to its own message.
        val noDb = Script(pk(0, greeting("mysql_native_password")), pk(2, err(1049)))
        val error = assertThrows(IllegalStateException::class.java) { MySqlAndroidClient(noDb).execute(CONFIG, "SELECT 1", "[]", false) }
        assertEquals("La base de datos no existe.", error.message)

        // The first call logs in, gets OK for SET NAMES and error 1146 for the query. The second
        // call reads a bare 0xff packet as its greeting, which carries no code and so gives code
        // 0.
        val script = Script(pk(0, greeting("mysql_native_password")), pk(2, OK), pk(1, OK), pk(1, err(1146)), pk(0, bytes(0xff)))
        val client = MySqlAndroidClient(script)
        val other = assertThrows(IllegalStateException::class.java) { client.execute(CONFIG, "SELECT * FROM nada", "[]", false) }
        assertEquals("MySQL no pudo completar la operación (código 1146).", other.message)
        val short = assertThrows(IllegalStateException::class.java) { client.execute(CONFIG, "SELECT 1", "[]", false) }
        assertEquals("MySQL no pudo completar la operación (código 0).", short.message)
        // The operations show the connection closed after the first error and opened again by the
        // next call.
        assertEquals(listOf("mysqlOpen", "mysqlAuthenticated", "mysqlClose", "mysqlOpen", "mysqlClose"), script.ops)
    }

    /** Test helper: a Plataforma that replays scripted server bytes and records what the client does. */
    private class Script(vararg server: ByteArray) : Plataforma {
        /**
         * All scripted packets are flattened into one byte queue, so reads can cut across packet
         * boundaries.
         */
        private val input = ArrayDeque(server.flatMap { it.toList() })
        val ops = mutableListOf<String>()
        val sent = mutableListOf<String>()

        override fun call(op: String, json: String): String {
            val args = Json.obj(json)
            return when (op) {
                "mysqlRead" -> Json.stringify(mapOf("data" to Base64Codec.encode(ByteArray(minOf(int(args, "count", 0), input.size)) { input.removeFirst() })))
                "mysqlWrite" -> "{}".also { sent += hex(Base64Codec.decode(text(args, "data"))) }
                "digest" -> SocketSqlBackend().call(op, json)
                else -> "{}".also { ops += op }
            }
        }
    }

    private companion object {
        const val CONFIG = """{"host":"db.local","puerto":3306,"usuario":"u","clave":"pw","baseDatos":"db"}"""
        /**
         * The greeting carries these 20 bytes as the seed, split 8 and 12.
         */
        val SEED = ByteArray(20) { (it + 1).toByte() }
        /**
         * Payload 0, then zero affected rows, zero insert id, status flags 2, 0 and zero warnings.
         */
        val OK = bytes(0, 0, 0, 2, 0, 0, 0)
        val EOF = bytes(0xfe, 0, 0, 2, 0)

        // Client flags 0x00088209, max packet 64 MiB, utf8mb4, 23 zero bytes.
        val PREFIX = bytes(0x09, 0x82, 0x08, 0, 0, 0, 0, 4, 45) + ByteArray(23)

        fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
        fun z(text: String) = text.encodeToByteArray() + 0
        fun lenenc(text: String) = byteArrayOf(text.length.toByte()) + text.encodeToByteArray()
        fun hex(data: ByteArray): String = HexFormat.of().formatHex(data)
        /**
         * The header is a 3-byte little-endian length plus the sequence number; the 7-byte OK
         * gives 07 00 00 seq.
         */
        fun pk(seq: Int, payload: ByteArray) = bytes(payload.size and 0xff, payload.size shr 8 and 0xff, payload.size shr 16, seq) + payload
        /**
         * The error code goes little-endian after 0xff: 1146 is 0x047a, giving ff 7a 04.
         */
        fun err(code: Int) = bytes(0xff, code and 0xff, code shr 8) + "#42000fallo".encodeToByteArray()
        fun sha(algorithm: String, vararg parts: ByteArray): ByteArray = MessageDigest.getInstance(algorithm).digest(parts.reduce(ByteArray::plus))
        fun xor(a: ByteArray, b: ByteArray) = ByteArray(a.size) { (a[it].toInt() xor b[it].toInt()).toByte() }

        /** Protocol 10 greeting; the SSL capability (0x800) only when tls. */
        fun greeting(plugin: String, tls: Boolean = false) =
            bytes(10) + z("5.7.0") + bytes(1, 0, 0, 0) + SEED.copyOf(8) + bytes(0, 0xff, if (tls) 0xff else 0xf7, 45, 2, 0, 0xff, 0, 21) +
                ByteArray(10) + SEED.copyOfRange(8, 20) + bytes(0) + z(plugin)

        /** After the login: SET NAMES answered OK, then a one-column (n, utf8mb4 VARCHAR), one-row result set. */
        fun oneRow(value: String): Array<ByteArray> {
            // Every string in the column definition is length-prefixed with one byte, so values
            // must be under 256 bytes.
            val column = lenenc("def") + lenenc("") + lenenc("") + lenenc("") + lenenc("n") + lenenc("n") +
                bytes(0x0c, 45, 0, 0, 0, 0, 0, 0xfd, 0, 0, 0, 0, 0)
            // Sequence numbers restart at 1 for each reply. Byte 1 is the column count, then the
            // column, EOF, the one row, and a final EOF.
            return arrayOf(pk(1, OK), pk(1, bytes(1)), pk(2, column), pk(3, EOF), pk(4, lenenc(value)), pk(5, EOF))
        }
    }
}
