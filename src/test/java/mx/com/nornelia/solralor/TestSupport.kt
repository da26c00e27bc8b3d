package mx.com.nornelia.solralor

import android.os.Looper
import app.solralor.ui.ConnectionState
import app.solralor.ui.ServerConnection
import app.solralor.ui.Terminal
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Shared by the tests: the stand-in shop database (stubs/setup.sh) and waits on the paused main looper.
object TestSupport {
    fun app(): SolralorApp = RuntimeEnvironment.getApplication() as SolralorApp

    fun localServer(user: String = "solralor", password: String = "solralor", port: Int = 3306) =
        ServerConnection(description = "Tienda", host = "127.0.0.1", port = port, user = user, password = password, database = "tienda")

    /** Saves one server as the current one with the terminal, as the settings screen leaves them. */
    fun saveServer(server: ServerConnection = localServer(), terminal: Terminal = Terminal(1, 1, -1, 1)): ConnectionState =
        ConnectionState(listOf(server), server.id, terminal).also { app().connectionStore.save(it) }

    /** Runs the main looper (and its clock) until the condition holds; fails after the timeout. */
    fun idleUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
            Thread.sleep(20)
        }
    }
}
