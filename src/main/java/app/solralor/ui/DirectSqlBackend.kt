/*
 * Runs each query over a new MariaDB JDBC connection. Parameters are prepared by
 * CommonUtils.parseSqlParameters, the statement runs, and each row becomes a case-insensitive map
 * from column label to value, with binary columns turned into Base64 text. The connection,
 * statement and result are all closed by use before the call returns, so close has nothing to
 * release.
 */
package app.solralor.ui

import app.common.CommonUtils
import java.sql.Blob
import java.sql.DriverManager
import java.sql.Types
import java.util.Base64
import java.util.Properties
import java.util.TreeMap

internal class DirectSqlBackend : ServerRepository {
    override fun query(cfg: ServerConnection, sql: String, params: List<Any?>): List<Map<String, Any?>> {
        val query = CommonUtils.parseSqlParameters(sql, params)
        // Touching the driver class loads it so that it registers with DriverManager.
        Class.forName("org.mariadb.jdbc.Driver")
        val host = SqlHosts.extractHost(cfg.host)
        val hostPart = if (':' in host) "[$host]" else host
        DriverManager.getConnection(
            "jdbc:mariadb://$hostPart:${cfg.port}/${cfg.database}",
            Properties().apply {
                setProperty("user", cfg.user)
                setProperty("password", cfg.password)
                // Connect and socket timeouts are in milliseconds (10 s and 30 s), matching the
                // 30-second query timeout set below.
                setProperty("connectTimeout", "10000")
                setProperty("socketTimeout", "30000")
                setProperty("useServerPrepStmts", "false")
            },
        ).use { connection ->
            connection.createStatement().use { it.execute("SET NAMES utf8mb4") }
            connection.prepareStatement(query.sql).use { statement ->
                statement.queryTimeout = 30
                // JDBC positions start at 1, so list index 0 binds the first placeholder.
                query.params.forEachIndexed { index, value ->
                    when (value) {
                        null -> statement.setNull(index + 1, Types.NULL)
                        is ByteArray -> statement.setBytes(index + 1, value)
                        else -> statement.setObject(index + 1, value)
                    }
                }
                statement.executeQuery().use { result ->
                    val rows = ArrayList<Map<String, Any?>>()
                    val meta = result.metaData
                    while (result.next()) {
                        // Lookups ignore case, so "EMPRESA" and "empresa" find the same column.
                        // Two labels that differ only in case share one key, and the later column
                        // wins.
                        val row = TreeMap<String, Any?>(String.CASE_INSENSITIVE_ORDER)
                        for (i in 1..meta.columnCount) {
                            val raw = result.getObject(i)
                            val value = when (raw) {
                                is ByteArray -> Base64.getEncoder().encodeToString(raw)
                                is Blob -> try {
                                    // Blob positions start at 1. free runs even if reading fails.
                                    Base64.getEncoder().encodeToString(raw.getBytes(1, raw.length().toInt()))
                                } finally {
                                    raw.free()
                                }
                                else -> raw
                            }
                            row[meta.getColumnLabel(i)] = value
                        }
                        rows.add(row)
                    }
                    // Returning from inside the use blocks still closes the result, statement and
                    // connection.
                    return rows
                }
            }
        }
    }

    override fun close() = Unit
}
