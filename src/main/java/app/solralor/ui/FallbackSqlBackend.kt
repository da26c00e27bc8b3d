package app.solralor.ui

import mysql.SocketSqlBackend

// Uses the first client that works for a server; JDBC takes over when the first
// client reports an unsupported authentication method or a TLS requirement.
internal class FallbackSqlBackend : ServerRepository {
    private val remote = SocketSqlBackend()
    private val direct = DirectSqlBackend()

    private var active: ServerRepository? = null
    private var config: ServerConnection? = null

    @Synchronized
    override fun query(cfg: ServerConnection, sql: String, params: List<Any?>): List<Map<String, Any?>> {
        // A different config closes both clients and forgets which one worked.
        if (config != cfg) {
            close()
            config = cfg
        }
        // Once a client has worked, it is used without fallback and its errors propagate.
        active?.let { return it.query(cfg, sql, params) }
        return try {
            remote.query(cfg, sql, params).also { active = remote }
        } catch (e: Exception) {
            remote.close()
            // Only these two message texts switch to JDBC. Any other error is rethrown after the
            // remote client is closed.
            if (!e.message.orEmpty().contains("autenticación SQL no compatible") &&
                !e.message.orEmpty().contains("exige TLS")
            ) throw e
            direct.query(cfg, sql, params).also { active = direct }
        }
    }

    @Synchronized
    override fun close() {
        remote.close()
        direct.close()
        active = null
        config = null
    }
}
