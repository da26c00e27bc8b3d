/*
 * Keeps the saved server connections, the current server id and the terminal's four ids as one
 * JSON string under a single SharedPreferences key, and reads them back. save and load must agree
 * on every key and value type: a key renamed or retyped in one method and not the other makes load
 * throw on the next start. load never merges anything; it rebuilds the whole ConnectionState from
 * the stored text.
 */
package app.solralor.ui

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Saved servers, the current server id and the terminal, kept as JSON in SharedPreferences.
class ConnectionStore(context: Context) {
    private val prefs = context.getSharedPreferences("solralor_conexiones_v1", Context.MODE_PRIVATE)

    fun save(state: ConnectionState) {
        val servers = JSONArray()
        for (s in state.connections) {
            servers.put(
                JSONObject().put("id", s.id).put("descripcion", s.description).put("host", s.host)
                    .put("puerto", s.port).put("usuario", s.user).put("clave", s.password)
                    .put("baseDatos", s.database).put("tipo", s.type).put("grupo", s.group),
            )
        }
        val t = state.terminal
        val json = JSONObject().put("conexiones", servers).put("actual", state.current).put(
            "terminal",
            JSONObject().put("empresa", t.companyId).put("bodega", t.warehouseId).put("lista", t.listId).put("caja", t.boxId),
        )
        // commit writes synchronously and returns false when the write fails. check turns that
        // into an IllegalStateException, so a lost save does not pass unnoticed.
        check(prefs.edit().putString("estado", json.toString()).commit())
    }

    fun load(): ConnectionState {
        // With nothing saved yet, load returns a default ConnectionState. A stored string that is
        // malformed or lacks a key throws a JSONException from the getters below, since none of
        // them has a fallback.
        val json = JSONObject(prefs.getString("estado", null) ?: return ConnectionState())
        val servers = json.getJSONArray("conexiones")
        val t = json.getJSONObject("terminal")
        return ConnectionState(
            (0 until servers.length()).map { i ->
                val s = servers.getJSONObject(i)
                // Arguments follow ServerConnection's constructor order, from id through to type
                // and group.
                ServerConnection(
                    s.getString("id"), s.getString("descripcion"), s.getString("host"), s.getInt("puerto"),
                    s.getString("usuario"), s.getString("clave"), s.getString("baseDatos"), s.getString("tipo"), s.getInt("grupo"),
                )
            },
            json.getString("actual"),
            Terminal(t.getInt("empresa"), t.getInt("bodega"), t.getInt("lista"), t.getInt("caja")),
        )
    }
}
