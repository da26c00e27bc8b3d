/*
 * Speaks the MySQL client wire protocol over a byte channel that the platform provides. Each
 * protocol step is a named operation sent to Plataforma through call(). execute() logs in on first
 * use or after any failure, then sends one query and turns the OK packet or the result set into a
 * JSON string. executeBatch() stores a plan in loteRuta and reuses execute() to run every command
 * inside one transaction. packet() and send() handle framing, and both use the shared sequence
 * counter, which is reset to 0 before each new command.
 */
package mx.com.nornelia.solralor

import app.solralor.ui.Column
import app.solralor.ui.PacketReader
import app.solralor.ui.SqlFormatter
import mx.com.nornelia.solralor.sql.Base64Codec
import mx.com.nornelia.solralor.sql.Json
import mx.com.nornelia.solralor.sql.Plataforma
import mx.com.nornelia.solralor.sql.bool
import mx.com.nornelia.solralor.sql.int
import mx.com.nornelia.solralor.sql.rows
import mx.com.nornelia.solralor.sql.text

/**
 * Keeps one connection at a time. Every operation goes through call(), so this class does no
 * socket I/O itself.
 */
internal class MySqlAndroidClient(private val platform: Plataforma) {
    /**
     * Packet sequence id. packet() sets it to the received id plus one, send() increments it for
     * each frame, and each new command resets it to 0.
     */
    private var sequence = 0
    /**
     * True only after a full handshake and SET NAMES have succeeded. cerrar() clears it, so the
     * next execute() logs in again.
     */
    private var autenticado = false
    /**
     * Non-null only while executeBatch() is running. It makes execute() run the batch instead of
     * its sql argument.
     */
    private var loteRuta: List<Map<String, Any?>>? = null

    /**
     * Errors from the close operation are swallowed, so cerrar() can be called from error handlers
     * without hiding the first error.
     */
    fun cerrar() {
        autenticado = false
        runCatching { call("mysqlClose") }
    }

    /**
     * Returns JSON. A write returns an object with filas and insertID, a read returns a list of
     * row objects, and a read that gets an OK packet returns an empty list. parametersJson must
     * parse to a JSON array, otherwise the call fails before any I/O.
     */
    fun execute(
        configJson: String,
        sql: String,
        parametersJson: String,
        write: Boolean
    ): String {
        val configuracion = Json.obj(configJson)
        val parametros = Json.parse(parametersJson) as? List<Any?>
            ?: throw IllegalStateException("Parámetros SQL inválidos")
        try {
            // The handshake runs only when no session is logged in. That is on first use, or after
            // any earlier error has closed the connection.
            if (!autenticado) {
                call(
                    "mysqlOpen",
                    mapOf(
                        "host" to text(configuracion, "host"),
                        "port" to int(configuracion, "puerto", 3306)
                    )
                )
                // The server greeting arrives first, with sequence 0, so packet() leaves sequence
                // at 1 for the client's reply.
                val greeting = packet()
                checkError(greeting)
                val lector = PacketReader(greeting)
                // Only handshake protocol version 10 is accepted. The fields below are read in a
                // fixed order, and a skipped field still has to be consumed.
                if (lector.readUnsignedByte() != 10) {
                    throw IllegalArgumentException("Versión de protocolo MySQL incompatible")
                }
                lector.readNullTerminatedString()
                lector.readBytes(4)
                // First 8 bytes of the scramble. The rest comes later as authData2.
                val authData = lector.readBytes(8)
                lector.readBytes(1)
                val serverFlagsLow = lector.readUnsignedShort()
                // A greeting that ends after the low capability flags is rejected, because the
                // upper flags and the rest of the scramble are needed.
                if (lector.remaining() <= 0) {
                    throw IllegalArgumentException("MySQL requiere un servidor moderno")
                }
                lector.readUnsignedByte()
                lector.readBytes(2)
                // Builds the 32-bit server capability mask from the low and high 16-bit halves.
                val serverFlags = serverFlagsLow or (lector.readUnsignedShort() shl 16)
                val authDataLength = lector.readUnsignedByte()
                lector.readBytes(10)
                // Takes at least 13 bytes, or authDataLength minus 8 if that is larger, but never
                // more than remain. For example, authDataLength 21 gives 13 bytes.
                val authData2 =
                    if (lector.remaining() > 0) lector.readBytes(
                        minOf(
                            lector.remaining(),
                            maxOf(13, authDataLength - 8)
                        )
                    ) else byteArrayOf()

                // Without a plugin name, the native password method is assumed.
                val authPlugin =
                    if (lector.remaining() > 0) lector.readNullTerminatedString() else "mysql_native_password"

                // The scramble is capped at 20 bytes. With 8 plus 13 bytes, the trailing byte is
                // dropped.
                val seed = (authData + authData2).take(20).toByteArray()
                val tls = bool(configuracion, "tls")
                // Capacidades del cliente; 0x800 solicita TLS
                var flags =
                    0x00088209
                // Asking for TLS fails early if the server's flags do not offer it.
                if (tls) {
                    if (serverFlags and 0x00000800 == 0) {
                        throw IllegalArgumentException("El servidor MySQL no ofrece TLS")
                    }
                    flags =
                        flags or 0x00000800
                }
                // With TLS, only the capability prefix is sent first, with sequence 1. The channel
                // is then upgraded, and the full response below goes out with sequence 2 over the
                // encrypted link.
                if (tls) {
                    send(handshakeResponsePrefix(flags))
                    call(
                        "mysqlTls",
                        mapOf(
                            "host" to text(
                                configuracion,
                                "host"
                            )
                        )
                    )
                }
                val clave = text(configuracion, "clave")
                val auth = auth(authPlugin, clave, seed)
                // Layout: prefix, user name, a 0 terminator, a one-byte auth length, the auth
                // bytes, database name, 0, plugin name, 0. The length fits in one byte because the
                // scramble is 20 or 32 bytes, or 0 for an empty password.
                send(
                    handshakeResponsePrefix(flags) +
                            text(
                                configuracion,
                                "usuario"
                            ).encodeToByteArray() +
                            byteArrayOf(
                                0,
                                auth.size.toByte()
                            ) + auth +
                            text(
                                configuracion,
                                "baseDatos"
                            ).encodeToByteArray() +
                            byteArrayOf(
                                0,
                            ) +
                            authPlugin.encodeToByteArray() +
                            byteArrayOf(0)
                )
                var respuesta = packet()
                checkError(respuesta)
                // A first byte of 0xFE asks the client to switch plugins. The server sends a new
                // plugin name and seed, and the auth is recomputed with them.
                if (respuesta.firstOrNull()
                        ?.toInt()
                        ?.and(0xFF) == 0xFE
                ) {
                    val cambio = PacketReader(respuesta)
                    cambio.readUnsignedByte()
                    val nuevoPlugin = cambio.readNullTerminatedString()
                    val nuevoSeed = cambio.readBytes(cambio.remaining())
                    // A trailing 0 on the new seed is removed before hashing.
                    send(
                        auth(
                            nuevoPlugin,
                            clave,
                            if (nuevoSeed.lastOrNull()?.toInt() == 0) nuevoSeed.dropLast(1)
                                .toByteArray() else nuevoSeed
                        )
                    )
                    respuesta = packet()
                    checkError(respuesta)
                }
                // A first byte of 1 carries a sub-status. 3 means a further packet follows. 4
                // means the server wants the password in clear text, which is only sent over TLS.
                when (respuesta.firstOrNull()?.toInt()) {
                    1 -> when (respuesta.getOrNull(1)?.toInt()) {
                        3 -> {
                            respuesta = packet(); checkError(respuesta)
                        }

                        4 -> {
                            if (!tls) {
                                throw IllegalArgumentException("El servidor exige TLS para completar la autenticación de este usuario.")
                            }
                            send(clave.encodeToByteArray() + byteArrayOf(0)); respuesta =
                                packet(); checkError(respuesta)
                        }

                        else -> throw IllegalStateException("Respuesta de autenticación SQL no compatible")
                    }
                }
                // After any of those steps, only an OK packet (first byte 0) counts as a
                // successful login.
                if (respuesta.firstOrNull()?.toInt() != 0) {
                    throw IllegalArgumentException("No se confirmó el acceso SQL")
                }
                // A new command starts at sequence 0. 0x03 is the text query command byte, as in
                // runCommand().
                sequence = 0
                send(byteArrayOf(0x03) + "SET NAMES utf8mb4".encodeToByteArray()); checkError(packet())
                autenticado = true
                call("mysqlAuthenticated")
            }
            // Batch path: every command runs between START TRANSACTION and COMMIT. The first
            // failure is re-thrown with the command's error text as a prefix.
            loteRuta?.let { comandos ->
                runCommand("START TRANSACTION")
                try {
                    for (comando in comandos) {
                        try {
                            runCommand(
                                SqlFormatter.bindParams(
                                    text(
                                        comando,
                                        "sql"
                                    ),
                                    comando["parametros"] as? List<Any?> ?: emptyList()
                                )
                            )
                        } catch (e: Exception) {
                            throw IllegalStateException("${text(comando, "error")}: ${e.message ?: "No se confirmó"}")
                        }
                    }
                    runCommand("COMMIT")
                } catch (error: Exception) {
                    // The rollback is best effort. The original error is the one that propagates,
                    // and the outer catch then closes the connection.
                    runCatching { runCommand("ROLLBACK") }
                    throw error
                }
                // The batch result is a fixed JSON object with zero counts.
                return """{"filas":0,"insertID":0}"""
            }
            sequence = 0
            send(
                byteArrayOf(0x03) +
                        SqlFormatter.bindParams(
                            sql,
                            parametros
                        ).encodeToByteArray()
            )
            val prueba =
                packet()
            checkError(prueba)
            // First byte 0 is an OK packet, which holds the affected-row count and then the last
            // insert id, both length-encoded.
            if (prueba.firstOrNull()?.toInt() == 0) {
                val ok = PacketReader(prueba)
                ok.readUnsignedByte()
                val filas = ok.readLengthEncodedInt()
                val insertId = ok.readLengthEncodedInt()
                return Json.stringify(
                    if (write) mapOf(
                        "filas" to filas,
                        "insertID" to insertId
                    ) else emptyList<Any>()
                )
            }
            // A write that gets a result set instead of OK is treated as a failure.
            if (write) throw IllegalArgumentException("La operación SQL no devolvió una confirmación de escritura")
            // Otherwise, the first packet holds the column count. Only 1 to 2048 columns are
            // accepted.
            val columnas = PacketReader(prueba).readLengthEncodedInt().toInt()
            require(
                columnas in 1..2048
            )
            val nombres = mutableListOf<Column>()
            repeat(columnas) {
                val definicion =
                    packet()
                checkError(definicion)
                val lector = PacketReader(definicion)
                // Each column definition starts with four strings that are skipped. Then come the
                // name, another string, a length-encoded int, a 2-byte charset, 4 bytes, and the
                // type byte.
                repeat(4) { lector.readLengthEncodedBytes() }
                val nombre =
                    lector.readLengthEncodedBytes()!!.decodeToString()
                lector.readLengthEncodedBytes()
                lector.readLengthEncodedInt()
                val charset =
                    lector.readUnsignedShort()
                lector.readBytes(4)
                val tipo =
                    lector.readUnsignedByte()
                // Charset 63 (binary) con tipos BLOB/BIT/cadena se devuelve en Base64
                nombres += Column(
                    nombre,
                    charset == 63 && tipo in setOf(
                        0x0F,
                        0x10,
                        0xF9,
                        0xFA,
                        0xFB,
                        0xFC,
                        0xFD,
                        0xFE
                    )
                )
            }
            // The packet that ends the column definitions is read and only checked for an error.
            checkError(packet())
            val filas = mutableListOf<Map<String, Any?>>()
            while (true) {
                val paquete =
                    packet()
                checkError(paquete)
                // Rows end at a packet shorter than 9 bytes that starts with 0xFE. A row whose
                // first value begins with 0xFE would be longer than 9 bytes.
                if ((paquete.size < 9) && paquete.firstOrNull()?.toInt()
                        ?.and(
                            0xff
                        ) == 0xfe
                ) break
                val lector = PacketReader(paquete)
                // Values are read in column order. A null cell stays null, binary columns become
                // Base64, and everything else is decoded as UTF-8 text. A duplicate column name
                // keeps the last value.
                filas += nombres.associate { columna ->
                    val valor =
                        lector.readLengthEncodedBytes()
                    columna.name to when {
                        valor == null -> null
                        columna.binary -> Base64Codec.encode(valor)
                        else -> valor.decodeToString()
                    }
                }
            }
            return Json.stringify(filas)
        } catch (error: Throwable) {
            cerrar()
            throw error
        }
    }

    /**
     * The plan must be a non-empty list of commands, each with sql, an optional parametros list,
     * and error text used in failure messages.
     */
    fun executeBatch(configJson: String, planJson: String): String {
        val comandos = rows(Json.parse(planJson))
        require(
            comandos.isNotEmpty()
        )
        // execute() checks this field after logging in, so the sql and parameter arguments passed
        // below are not used.
        loteRuta = comandos
        try {
            return execute(
                configJson,
                "",
                "[]",
                true
            )
        } finally {
            // Cleared even on failure, so a later plain execute() does not rerun the batch.
            loteRuta = null
        }
    }

    /**
     * Sends one text query and accepts only an OK packet. Any result set is rejected as
     * unexpected.
     */
    private fun runCommand(
        sql: String
    ) {
        sequence =
            0
        send(
            byteArrayOf(0x03) + sql.encodeToByteArray()
        )
        val respuesta =
            packet()
        checkError(
            respuesta
        )
        if (respuesta.firstOrNull()
                ?.toInt() != 0
        ) throw IllegalArgumentException(
            "El lote devolvió una respuesta inesperada"
        )
    }

    /**
     * Builds the scramble answer for the named plugin. An empty password sends zero auth bytes.
     */
    private fun auth(
        plugin: String,
        clave: String,
        seed: ByteArray
    ): ByteArray {
        if (clave.isEmpty()) return byteArrayOf()
        val password =
            clave.encodeToByteArray()
        return when (plugin) {
            "caching_sha2_password" -> {
                // caching_sha2_password is computed as SHA256(password) XOR
                // SHA256(SHA256(SHA256(password)) + seed), giving 32 bytes.
                val s1 = digest(
                    "SHA-256",
                    password
                )
                val s2 =
                    digest(
                        "SHA-256",
                        digest(
                            "SHA-256",
                            s1
                        ) + seed
                    )
                s1.indices.map { i -> (s1[i].toInt() xor s2[i].toInt()).toByte() }.toByteArray()
            }

            "mysql_native_password", "" -> {
                // The native method is computed as SHA1(password) XOR SHA1(seed +
                // SHA1(SHA1(password))), giving 20 bytes. An empty plugin name is treated the same
                // way.
                val s1 = digest(
                    "SHA-1",
                    password
                )
                val s2 =
                    digest(
                        "SHA-1",
                        seed + digest(
                            "SHA-1",
                            s1
                        )
                    )
                s1.indices.map { i -> (s1[i].toInt() xor s2[i].toInt()).toByte() }.toByteArray()
            }

            else -> error("El servidor requiere un método de autenticación SQL no compatible: $plugin")
        }
    }

    /**
     * Encodes the parameters as JSON, passes them with the operation name to the platform, and
     * parses the reply as a JSON object.
     */
    private fun call(
        op: String,
        p: Map<String, Any?> = emptyMap()
    ): Map<String, Any?> = Json.obj(
        platform.call(
            op,
            Json.stringify(p)
        )
    )

    /**
     * Hashing is also done by the platform. The bytes travel as Base64 in both directions.
     */
    private fun digest(
        algorithm: String,
        bytes: ByteArray
    ): ByteArray =
        Base64Codec.decode(
            text(
                call(
                    "digest",
                    mapOf(
                        "algorithm" to algorithm,
                        "data" to Base64Codec.encode(
                            bytes
                        )
                    )
                ),
                "data"
            )
        )

    /**
     * Reads one logical packet and joins frames until one is shorter than 0xFFFFFF bytes.
     */
    private fun packet(): ByteArray {
        val salida = mutableListOf<Byte>()
        do {
            val header = read(
                4
            )
            // 3-byte little-endian length. For example, header bytes 05 00 00 03 give length 5.
            val longitud =
                (header[0].toInt() and 0xff) or
                        ((header[1].toInt() and 0xff) shl 8) or
                        ((header[2].toInt() and 0xff) shl 16)
            // The next frame to send must carry the received id plus one. With id 3, sequence
            // becomes 4, and 255 wraps to 0.
            sequence = ((header[3].toInt() and 0xff) + 1) and 0xff
            // The 64 MiB total limit is checked before reading each frame's body.
            if (salida.size + longitud > 64 * 1024 * 1024) {
                throw IllegalArgumentException("La respuesta SQL supera el límite de memoria")
            }
            salida += read(
                longitud
            ).toList()
            if (longitud < 0xffffff) break
        } while (true)
        return salida.toByteArray()
    }

    /**
     * Reads exactly cantidad bytes. A shorter reply is treated as a broken connection.
     */
    private fun read(
        cantidad: Int
    ): ByteArray {
        val bytes = Base64Codec.decode(
            text(
                call(
                    "mysqlRead",
                    mapOf(
                        "count" to cantidad
                    )
                ),
                "data"
            )
        )
        if (bytes.size != cantidad) {
            throw IllegalArgumentException("La conexión SQL se interrumpió")
        }
        return bytes
    }

    /**
     * Splits the payload into frames of at most 0xFFFFFF bytes, each with a 3-byte little-endian
     * length and the next sequence id.
     */
    private fun send(
        payload: ByteArray
    ) {
        var inicio = 0
        do {
            val bloque = minOf(
                0xffffff,
                payload.size - inicio
            )
            write(
                byteArrayOf(
                    bloque.toByte(),
                    (bloque shr 8).toByte(),
                    (bloque shr 16).toByte(),
                    (
                            sequence++
                            ).toByte()
                ) + payload.copyOfRange(
                    inicio,
                    inicio + bloque
                )
            )
            inicio += bloque
        } while (inicio < payload.size)
        // A payload that is an exact multiple of 0xFFFFFF is followed by an empty frame, so the
        // reader knows it has ended. For example, 0xFFFFFF bytes go out as one full frame plus a
        // zero-length frame.
        if (payload.isNotEmpty() && payload.size % 0xffffff == 0) write(
            byteArrayOf(
                0,
                0,
                0,
                (
                        sequence++
                        ).toByte()
            )
        )
    }

    /**
     * Sends already-framed bytes to the platform as Base64.
     */
    private fun write(
        bytes: ByteArray
    ) {
        call(
            "mysqlWrite",
            mapOf(
                "data" to Base64Codec.encode(
                    bytes
                )
            )
        )
    }

    /**
     * An error packet starts with 0xFF. Other packets pass through unchanged, and an empty packet
     * is not an error.
     */
    private fun checkError(
        packet: ByteArray
    ) {
        if (packet.isEmpty() || (packet[0].toInt() and 0xff) != 0xff) return
        // The error code is little-endian in bytes 1 and 2. For example, FF 15 04 gives 0x0415,
        // which is 1045.
        val codigo =
            if (packet.size > 2) (packet[1].toInt() and 0xff) or ((packet[2].toInt() and 0xff) shl 8) else 0
        error(
            when (codigo) {
                1045 -> "Acceso denegado por MySQL. Revisa usuario y contraseña."
                1049 -> "La base de datos no existe."
                else -> "MySQL no pudo completar la operación (código $codigo)."
            }
        )
    }

    // Capacidades, tamaño máximo de paquete, charset 45 (utf8mb4) y relleno de 23 bytes
    private fun handshakeResponsePrefix(
        flags: Int
    ): ByteArray =
        le(
            flags,
            4
        ) +
                le(
                    67108864,
                    4
                ) +
                byteArrayOf(
                    45
                ) +
                ByteArray(
                    23
                )

    /**
     * Writes value in little-endian order, one byte per position. For example, le(67108864, 4)
     * gives 00 00 00 04.
     */
    private fun le(
        value: Int,
        size: Int
    ): ByteArray =
        ByteArray(
            size
        ) { ((value.toLong() shr (it * 8)).toByte()) }
}
