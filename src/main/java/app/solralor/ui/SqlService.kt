/*
 * Runs SQL against a chosen server. Hosts in SqlHosts.ALLOWED_HOSTS are sent to a cloud HTTP API
 * as Base64-encoded JSON fields, and all other hosts go to FallbackSqlBackend. testConnection
 * probes a server and, on success, stores it as activeConfig, which query then requires.
 */
package app.solralor.ui

import app.common.CommonUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.Locale

class SqlService {
    // When set, queries for the allowed hosts go through the cloud API instead of a direct connection.
    private val cloud = true

    @Volatile
    var activeConfig: ServerConnection? = null

    val backend: ServerRepository = FallbackSqlBackend()

    @Synchronized
    fun query(sql: String, params: List<Any?>): List<Map<String, Any?>> {
        // With no server set, this throws before anything is sent.
        return queryWith(activeConfig ?: throw SqlException("Primero selecciona e inicia un servidor."), sql, params)
    }

    fun queryWith(cfg: ServerConnection, sql: String, params: List<Any?>): List<Map<String, Any?>> {
        // The host is lowercased with the root locale, so an upper-case host still matches the
        // set.
        if (cloud && SqlHosts.extractHost(cfg.host).lowercase(Locale.ROOT) in SqlHosts.ALLOWED_HOSTS) {
            val bodyBuilder = JSONObject()
                .put("tipo_b64", CloudPayloads.encodeBase64("CONSULTAR"))
                .put("servidor_b64", CloudPayloads.encodeBase64("localhost"))
                .put("usuario_b64", CloudPayloads.encodeBase64(cfg.user))
                .put("clave_b64", CloudPayloads.encodeBase64(cfg.password))
                .put("base_b64", CloudPayloads.encodeBase64(cfg.database))
                .put("sql_b64", CloudPayloads.encodeBase64(sql))
                .put(
                    "params_b64",
                    CloudPayloads.encodeBase64(
                        JSONArray(params.map { p -> if (p is ByteArray) Base64.getEncoder().encodeToString(p) else p }).toString(),
                    ),
                )

            val json = ViewFactory.requestJson("https://checkin.example/api/sql_cloud.php", bodyBuilder, 180000)
            // Any status other than "success" (case ignored) becomes an SqlException with a fixed
            // message.
            if (json.optString("status").equals("success", ignoreCase = true)) {
                return CommonUtils.getDataRows(json)
            }
            throw SqlException("La API no pudo completar la consulta. Revisa la conexión y los permisos de la base.")
        }
        return backend.query(cfg, sql, params)
    }

    @Synchronized
    fun testConnection(cfg: ServerConnection): Boolean {
        // Cleared first so that a failed test leaves no server active.
        activeConfig = null
        return try {
            cfg.validate()
            // A query that returns zero rows counts as a failure.
            queryWith(cfg, "SELECT 1 AS conexion_ok", emptyList()).isNotEmpty().also {
                if (it) activeConfig = cfg
            }
        } catch (e: Exception) {
            false
        } catch (e: LinkageError) {
            false
        }
    }
}
