/*
 * An immutable holder for the known server connections, the id of the selected one, and a terminal
 * value.
 */
package app.solralor.ui

data class ConnectionState(
    val connections: List<ServerConnection> = emptyList(),
    val current: String = "",
    val terminal: Terminal = Terminal(1, 1, -1, 1),
) {
    /**
     * Falls back to the first connection when no id matches, including when current is empty.
     * Returns null only when the list is empty.
     */
    fun findCurrent(): ServerConnection? = connections.find { it.id == current } ?: connections.firstOrNull()

    override fun toString(): String =
        "EstadoConexiones(conexiones=$connections, actual=$current, terminal=$terminal)"
}
