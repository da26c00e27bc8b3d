/*
 * Runs one blocking job picked by an integer action code, casting argument to the type that action
 * needs. Code 0 decrypts and validates a QR connection string, 1 tests a server connection, 2
 * re-enables a dialog's neutral button, 3 looks up an owner group through JSON endpoints, and any
 * other code returns a device code. As a () -> Any, an instance can be passed as a task block. An
 * argument of the wrong type throws ClassCastException.
 */
package app.solralor.ui

import android.app.AlertDialog
import android.provider.Settings
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import app.common.CommonUtils

class TaskRunner(
    val action: Int,
    val argument: Any?
) : () -> Any {
    override fun invoke(): Any {
        return when (action) {
            0 -> decryptQr(argument as String).also { it.validate() }
            1 -> SqlService().testConnection(argument as ServerConnection)
            2 -> {
                val dialog = argument as AlertDialog
                if (dialog.isShowing) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = true
                Unit
            }
            3 -> {
                val groupNumber = argument as Int
                // The id is an Int, so it is placed straight into the SQL text after zero and
                // negative ids are rejected.
                if (groupNumber <= 0) throw IllegalArgumentException("Captura un grupo de propietarios válido.")
                val sql = "SELECT grupopropietarios.basedatos,grupopropietarios.servidor,grupopropietarios.usuario,grupopropietarios.clave,grupopropietarios.puerto FROM grupopropietarios WHERE grupopropietarios.id = $groupNumber AND grupopropietarios.activa = 1"
                // Endpoints are tried in order. One that throws, or answers without status
                // success, moves the loop on, but the first success returns, or throws at once if
                // it has no rows.
                for (endpoint in CloudPayloads.endpoints) {
                    val response = try {
                        val request = JSONObject().put("sql_b64", CloudPayloads.encodeBase64(sql)).put("parametros", JSONArray())
                        ViewFactory.requestJson(endpoint, request, 30000)
                    } catch (e: Exception) {
                        continue
                    }
                    if (response.optString("status").equals("success", ignoreCase = true)) {
                        val group = CommonUtils.getDataRows(response).firstOrNull()
                            ?: throw SqlException("No se encontró un grupo activo con ese número.")
                        val host = CommonUtils.getIgnoreCaseValue(group, "servidor").trim()
                        // A blank user becomes root. A port that is missing, not numeric or not
                        // positive becomes 3307, and a value like "3308.0" parses through
                        // BigDecimal to 3308.
                        val user = CommonUtils.getIgnoreCaseValue(group, "usuario").trim().ifEmpty { "root" }
                        val password = CommonUtils.getIgnoreCaseValue(group, "clave")
                        val database = CommonUtils.getIgnoreCaseValue(group, "basedatos")
                        val port = CommonUtils.getIgnoreCaseValue(group, "puerto").toBigDecimalOrNull()?.toInt() ?: 3307
                        return ServerConnection(
                            type = "NUBE",
                            description = "Servidor de nube",
                            host = host,
                            port = if (port > 0) port else 3307,
                            user = user,
                            password = password,
                            database = database,
                            group = groupNumber
                        ).also { it.validate() }
                    }
                }
                // Reached only when no endpoint answered with status success.
                throw SqlException("No se pudo obtener el grupo. Verifica el número y la conexión a Internet.")
            }
            else -> activate(argument as LicenseManager)
        }
    }

    private fun decryptQr(texto: String): ServerConnection {
        val data = Base64.getMimeDecoder().decode(texto.trim())
        // Data must be a 16-byte IV followed by ciphertext that is a positive multiple of 16
        // bytes, so 48 bytes pass while 16 or 40 are rejected.
        if (data.size <= 16 || (data.size - 16) % 16 != 0) {
            throw IllegalArgumentException("El QR no es una conexión NovaPos válida.")
        }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The AES key is the SHA-256 digest of a fixed string, so every QR code uses the same
        // 256-bit key. A wrong key or altered bytes usually make doFinal throw.
        val key = MessageDigest.getInstance("SHA-256").digest("QR_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8))
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(data.copyOfRange(0, 16)))
        val textoPlano = String(cipher.doFinal(data.copyOfRange(16, data.size)), Charsets.UTF_8)
        // Fields run host, database, port, user, password and an optional sixth type marker, and
        // split keeps empty fields. For example "h|db|0||pw" yields LOCAL, port 3306 because 0 is
        // rejected, and user root.
        val parts = textoPlano.split('|')
        if (parts.size < 5) {
            throw IllegalArgumentException("El QR no contiene los campos del servidor.")
        }
        // A missing sixth field gives null, which compares unequal to NUBE, so the type becomes
        // LOCAL.
        val cloud = parts.getOrNull(5)?.trim().equals("NUBE", ignoreCase = true)
        val type = if (cloud) "NUBE" else "LOCAL"
        return ServerConnection(
            type = type,
            description = if (type == "NUBE") "Nube NovaPos" else "Servidor local",
            host = parts[0].trim(),
            port = parts[2].trim().toIntOrNull()?.takeIf { it > 0 } ?: if (type == "NUBE") 3307 else 3306,
            user = parts[3].trim().ifEmpty { "root" },
            password = parts[4],
            database = parts[1].trim()
        )
    }

    private fun activate(manager: LicenseManager): String {
        // The device code is made only once and reused from prefs after that.
        var deviceCode = manager.prefs.getString("nornelia_movil_id_dispositivo", "") ?: ""
        if (deviceCode.isBlank()) {
            // If ANDROID_ID is unavailable or blank, a random UUID without dashes is hashed
            // instead.
            val androidId = Settings.Secure.getString(manager.context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString().replace("-", "")
            val digest = MessageDigest.getInstance("SHA-256").digest("$androidId|DEVICE_SALT_PLACEHOLDER".toByteArray(Charsets.UTF_8))
            // The first 6 digest bytes become 12 uppercase hex digits. Negative bytes still print
            // two digits, so -1 gives FF.
            deviceCode = "CEL-" + digest.take(6).joinToString("") { "%02X".format(it) }
            // check throws if the synchronous write fails, so an unsaved code is never returned.
            check(manager.prefs.edit().putString("nornelia_movil_id_dispositivo", deviceCode).commit())
        }
        return deviceCode
    }
}
