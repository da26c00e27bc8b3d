/*
 * Drives ConfigActivity under Robolectric the way a user would: finding buttons by label, filling
 * dialog fields by hint, pressing dialog buttons and running the main looper until the screen's
 * background work ends. The helpers walk the view tree to reach buttons, cards and fields. alert
 * and TestSupport.idleUntil wait for the busy flag to clear and for the expected dialog. Each test
 * sets up saved connections through the app's connection store or TestSupport, then checks the
 * card labels, the terminal line, the alerts and what the store holds afterwards.
 */
package mx.com.nornelia.solralor

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.solralor.ui.AdminAuthDialog
import app.solralor.ui.ConnectionState
import app.solralor.ui.ImageFit
import app.solralor.ui.ServerConnection
import app.solralor.ui.TabletOptions
import app.solralor.ui.TabletSettingsStore
import app.solralor.ui.Terminal
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

// The settings screen jobs, driven through ConfigActivity as a person uses it.
@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {
    /**
     * Label of the card for TestSupport.localServer(): description, host and port, then database.
     */
    private val local = "Tienda · 127.0.0.1:3306 · tienda"

    /**
     * Runs every task already queued on the main looper, so clicks and dialog updates take effect
     * before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup moves the activity through create, start and resume, and the idle that follows lets
     * its first posted work run.
     */
    private fun start(intent: Intent? = null): ConfigActivity =
        Robolectric.buildActivity(ConfigActivity::class.java, intent).setup().get().also { idle() }

    /** Opens the screen with no server connected (no key asked) and waits for the saved list. */
    private fun screen(intent: Intent? = null) = start(intent).also { a ->
        TestSupport.idleUntil { a.terminal.text.startsWith("Empresa") }
    }

    /**
     * Depth-first, with the root before its children, so every button and field inside a layout or
     * dialog is reachable.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun click(root: View, text: String) {
        // single fails the test when no button, or more than one, has this text.
        views(root).filterIsInstance<Button>().single { it.text == text }.performClick()
        idle()
    }

    private fun click(a: Activity, text: String) = click(a.window.decorView, text)

    /**
     * Idles first so a dialog posted by the last action is the one returned. The cast fails when
     * no dialog has been shown.
     */
    private fun latest(): AlertDialog = idle().let { ShadowAlertDialog.getLatestAlertDialog() as AlertDialog }

    private fun title(d: AlertDialog) = shadowOf(d).title.toString()

    private fun field(d: AlertDialog, hint: String) =
        views(d.window!!.decorView).filterIsInstance<EditText>().single { it.hint == hint }

    private fun press(d: AlertDialog, which: Int = BUTTON_POSITIVE) {
        d.getButton(which).performClick()
        idle()
    }

    private fun fill(d: AlertDialog, vararg values: Pair<String, String>) = values.forEach { (hint, text) -> field(d, hint).setText(text) }

    /**
     * Cards are the direct children of the conexiones container, in the order shown.
     */
    private fun cardViews(a: ConfigActivity) = (0 until a.conexiones.childCount).map { a.conexiones.getChildAt(it) }

    /**
     * A card that is a layout shows its label in its first child; the empty-list message is a
     * plain TextView.
     */
    private fun cardText(card: View) = (((card as? ViewGroup)?.getChildAt(0) ?: card) as TextView).text.toString()

    private fun cards(a: ConfigActivity) = cardViews(a).map(::cardText)

    private fun clickCard(a: ConfigActivity, card: String, button: String) =
        click(cardViews(a).single { cardText(it).endsWith(card) }, button)

    /** Waits for the screen's task to end and for an alert with this title, and gives its message. */
    private fun alert(a: ConfigActivity, title: String): String {
        // Waiting only for the title could catch an older dialog, so the task must also have ended
        // and the dialog must be showing.
        TestSupport.idleUntil { !a.busy && latest().isShowing && title(latest()) == title }
        return shadowOf(latest()).message.toString()
    }

    /** A connection QR as the shop's program makes it: Base64 of the IV and the AES/CBC text. */
    private fun qr(payload: String): String {
        // A fixed IV of 0 to 15 and a key that is SHA-256 of a fixed text. The payload fields are
        // joined with "|".
        val iv = ByteArray(16) { it.toByte() }
        val key = MessageDigest.getInstance("SHA-256").digest("QR_KEY_PLACEHOLDER".toByteArray())
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        }
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(payload.toByteArray()))
    }

    @Test
    fun adminKeyGuardsTheScreen() {
        // The authorization is static state and would leak from other tests, so it is reset before
        // connecting a server, which makes the screen ask for a key.
        AdminAuthDialog.dialogShowing = false
        AdminAuthDialog.authorizedUntil = 0
        val server = TestSupport.saveServer().connections[0]
        TestSupport.app().connectServer(server)

        val cancelled = start()
        assertEquals("Administración del solralor", title(latest()))
        // Cancelling the key dialog closes the screen.
        press(latest(), BUTTON_NEGATIVE)
        assertTrue(cancelled.isFinishing)

        val activity = start()
        val dialog = latest()
        val input = field(dialog, "Clave administrativa")
        for ((key, message) in listOf(
            "12a" to "Ingresa una clave numérica válida.",
            "5555" to "Clave no autorizada. Se requiere master o administrador nivel 1.",
        )) {
            input.setText(key)
            // The error is cleared before each press, so the wait below sees the new check's
            // result, which arrives asynchronously.
            input.error = null
            press(dialog)
            TestSupport.idleUntil { input.error != null }
            assertEquals(message, input.error.toString())
            assertTrue(dialog.isShowing)
            // While the key is unaccepted, the screen's own buttons are not shown.
            assertTrue(views(activity.window.decorView).none { it is Button && it.text == "Volver al solralor" })
        }
        input.setText("27063110")
        press(dialog)
        TestSupport.idleUntil { !dialog.isShowing && activity.conexiones.childCount > 0 }
        assertEquals(listOf("✓ Activo · $local"), cards(activity))

        // The success is kept for the same server, so the next entry asks nothing.
        screen()
        assertFalse(latest().isShowing)

        // Zeroing the expiry forces the question again, and a second, different key is also let
        // in.
        AdminAuthDialog.authorizedUntil = 0
        val byEmployee = start()
        val employeeDialog = latest()
        field(employeeDialog, "Clave administrativa").setText("4321")
        press(employeeDialog)
        TestSupport.idleUntil { !employeeDialog.isShowing && byEmployee.conexiones.childCount > 0 }
        assertEquals(listOf("✓ Activo · $local"), cards(byEmployee))
    }

    @Test
    fun savedServersAndTerminalShown() {
        // With nothing saved, the empty message and the default terminal line are shown, and no
        // dialog opens.
        val empty = screen()
        assertEquals(listOf("Aún no hay servidores. Agrega uno o lee el QR generado en Vendix."), cards(empty))
        assertEquals("Empresa 1 · Bodega 1 · Caja 1\nLista: Configurada en la empresa", empty.terminal.text.toString())
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

        val cloud = ServerConnection(description = "Servidor de nube", host = "checkin.example", user = "u", database = "d", type = "NUBE", group = 7)
        val shop = TestSupport.localServer()
        // Both connections are saved with the local one current and a terminal whose values appear
        // in the line checked below.
        TestSupport.app().connectionStore.save(ConnectionState(listOf(cloud, shop), shop.id, Terminal(1, 2, 0, 2)))
        // The extra opens the tablet display dialog, and the test checks it is removed from the
        // intent afterwards.
        val activity = screen(Intent().putExtra("abrir_presentacion", true))
        assertEquals("Empresa 1 · Bodega 2 · Caja 2\nLista: 1", activity.terminal.text.toString())
        assertEquals(listOf("☁ Servidor de nube · Grupo 7", "✓ Activo · $local"), cards(activity))
        // Cloud cards show the group and offer no edit button.
        assertTrue(views(cardViews(activity)[0]).none { it is Button && it.text == "Editar" })
        assertEquals("Pantalla de la tableta", title(latest()))
        assertFalse(activity.intent.hasExtra("abrir_presentacion"))
    }

    @Test
    fun addAndEditLocalServer() {
        val activity = screen()
        click(activity, "➕ Agregar servidor local")
        val dialog = latest()
        assertEquals("Agregar servidor local", title(dialog))
        val host = field(dialog, "Servidor / IP")
        // The first pass leaves the host empty, the second has port 0; both errors land on the
        // host field, and the host is filled before the real save.
        for ((port, message) in listOf("3306" to "Captura el servidor.", "0" to "El puerto debe estar entre 1 y 65535.")) {
            fill(dialog, "Puerto" to port)
            press(dialog)
            assertEquals(message, host.error.toString())
            host.setText("127.0.0.1")
        }
        fill(dialog, "Descripción" to "Tienda", "Puerto" to "3306", "Usuario" to "solralor", "Contraseña" to "solralor", "Base de datos" to "tienda")
        press(dialog)
        assertFalse(dialog.isShowing)
        // Saving the first server also makes it the active one.
        TestSupport.idleUntil { !activity.busy && cards(activity) == listOf("✓ Activo · $local") }

        clickCard(activity, local, "Editar")
        val edit = latest()
        assertEquals("Editar servidor", title(edit))
        // The edit dialog starts filled with the saved values.
        assertEquals("127.0.0.1", field(edit, "Servidor / IP").text.toString())
        fill(edit, "Descripción" to "Caja 2")
        press(edit)
        TestSupport.idleUntil { !activity.busy && cards(activity) == listOf("✓ Activo · Caja 2 · 127.0.0.1:3306 · tienda") }
        // The change also reaches the stored current connection, not only the card.
        assertEquals("Caja 2", TestSupport.app().connectionStore.load().findCurrent()?.description)
    }

    @Test
    fun testServerTypedInDialog() {
        val activity = screen()
        click(activity, "➕ Agregar servidor local")
        val dialog = latest()
        fill(dialog, "Servidor / IP" to "127.0.0.1", "Puerto" to "3306", "Usuario" to "solralor", "Base de datos" to "tienda")
        // The neutral button only tests: the dialog stays open with the button enabled again after
        // each result, and nothing is saved.
        for ((password, message) in listOf("solralor" to "Conexión correcta.", "mala" to "No se recibió confirmación del servidor.")) {
            fill(dialog, "Contraseña" to password)
            press(dialog, BUTTON_NEUTRAL)
            assertEquals(message, alert(activity, "Prueba de conexión"))
            assertTrue(dialog.isShowing && dialog.getButton(BUTTON_NEUTRAL).isEnabled)
        }
        assertEquals(listOf("Aún no hay servidores. Agrega uno o lee el QR generado en Vendix."), cards(activity))
    }

    @Test
    fun testAndUseSavedServer() {
        // A server on port 3399 is made current; its connection is expected to fail.
        val closed = TestSupport.localServer(port = 3399).copy(description = "Cerrado")
        val shop = TestSupport.localServer()
        TestSupport.app().connectionStore.save(ConnectionState(listOf(closed, shop), closed.id))
        val activity = screen()
        assertEquals(listOf("✓ Activo · Cerrado · 127.0.0.1:3399 · tienda", local), cards(activity))

        clickCard(activity, local, "Probar y usar")
        assertEquals("Conexión comprobada. Las consultas usarán este servidor.", alert(activity, "Servidor activo"))
        // A successful test moves the active mark to the tested server, both in memory and in the
        // store.
        assertEquals(listOf("Cerrado · 127.0.0.1:3399 · tienda", "✓ Activo · $local"), cards(activity))
        assertEquals(shop.id, TestSupport.app().activeServerId)
        assertEquals(shop.id, TestSupport.app().connectionStore.load().current)

        clickCard(activity, "Cerrado · 127.0.0.1:3399 · tienda", "Probar y usar")
        assertEquals("El servidor no confirmó la conexión.", alert(activity, "No se pudo completar"))
        // A failed test leaves the current server unchanged.
        assertEquals(shop.id, TestSupport.app().connectionStore.load().current)
    }

    @Test
    fun deleteSavedServer() {
        val other = TestSupport.localServer().copy(description = "Otra")
        TestSupport.app().connectionStore.save(ConnectionState(listOf(TestSupport.localServer(), other)))
        val activity = screen()
        clickCard(activity, local, "Eliminar conexión guardada")
        assertEquals("Eliminar servidor", title(latest()))
        // Cancelling the confirmation keeps both servers.
        press(latest(), BUTTON_NEGATIVE)
        assertEquals(2, cards(activity).size)

        clickCard(activity, local, "Eliminar conexión guardada")
        press(latest())
        // Deleting the active server makes the remaining one active; deleting the last leaves an
        // empty ConnectionState in the store.
        TestSupport.idleUntil { !activity.busy && cards(activity) == listOf("✓ Activo · Otra · 127.0.0.1:3306 · tienda") }
        clickCard(activity, "Otra · 127.0.0.1:3306 · tienda", "Eliminar conexión guardada")
        press(latest())
        TestSupport.idleUntil { !activity.busy && cards(activity).single().startsWith("Aún no hay servidores") }
        assertEquals(ConnectionState(), TestSupport.app().connectionStore.load())
    }

    @Test
    fun cloudServerByGroupNumber() {
        val activity = screen()
        // Group 0 fails the local check and the dialog is cancelled; group 8 is not found by the
        // server; group 7 is found and ends in a confirmation alert.
        for (group in listOf("0", "8", "7")) {
            click(activity, "☁ Agregar nube por grupo")
            val dialog = latest()
            assertEquals("Nube DemoPOS", title(dialog))
            val input = field(dialog, "Número de grupo")
            input.setText(group)
            press(dialog)
            when (group) {
                "0" -> assertEquals("Número de grupo inválido", input.error.toString()).also { press(dialog, BUTTON_NEGATIVE) }
                "8" -> assertEquals("No se encontró un grupo activo con ese número.", alert(activity, "No se pudo completar"))
                else -> assertEquals("Nube Vendix · Servidor protegido", alert(activity, "Agregar conexión QR"))
            }
        }
        // Confirming the last alert saves the cloud connection.
        press(latest())
        TestSupport.idleUntil { !activity.busy && cards(activity) == listOf("✓ Activo · ☁ Servidor de nube · Grupo 7") }
        val saved = TestSupport.app().connectionStore.load().connections.single()
        // The saved connection takes its host, port 3307 and database from the group lookup.
        assertEquals(listOf("checkin.example", "3307", "tienda"), listOf(saved.host, saved.port.toString(), saved.database))
    }

    @Test
    fun serverFromConnectionQr() {
        val activity = screen()
        for (text in listOf("no es un qr", qr("127.0.0.1|tienda|3306|solralor|solralor"))) {
            click(activity, "\uD83D\uDCF7 Leer QR de conexión")
            // Scanning starts an external activity for a result, and the result comes back with
            // the text in SCAN_RESULT.
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals("com.google.zxing.client.android.SCAN", request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
            if (text.startsWith("no")) {
                assertEquals("El QR no es una conexión NovaPos válida.", alert(activity, "No se pudo completar"))
            }
        }
        // A valid code shows its address and database for confirmation; confirming saves it under
        // the default local description.
        assertEquals("127.0.0.1:3306\nBase: tienda", alert(activity, "Agregar conexión QR"))
        press(latest())
        TestSupport.idleUntil { !activity.busy && cards(activity) == listOf("✓ Activo · Servidor local · 127.0.0.1:3306 · tienda") }
    }

    @Test
    fun terminalCheckedAndSaved() {
        TestSupport.saveServer()
        val activity = screen()
        // A zero company fails the local check on the Empresa field; an unknown company and a
        // warehouse of another company are refused by the server; the last row is accepted.
        for ((values, message) in listOf(
            listOf("0", "1", "1") to "Selecciona empresa, bodega y caja válidas.",
            listOf("9", "1", "1") to "La empresa no existe en el servidor seleccionado.",
            listOf("1", "3", "1") to "La bodega no pertenece a la empresa seleccionada.",
            listOf("1", "2", "2") to null,
        )) {
            click(activity, "Empresa, bodega, caja y lista")
            val dialog = latest()
            assertEquals("Terminal del solralor", title(dialog))
            fill(dialog, "Empresa" to values[0], "Bodega" to values[1], "Caja (publicidad)" to values[2])
            // Spinner index 3 is the list shown as "Lista: 3" once saved.
            views(dialog.window!!.decorView).filterIsInstance<Spinner>().single().setSelection(3)
            press(dialog)
            when {
                values[0] == "0" -> assertEquals(message, field(dialog, "Empresa").error.toString()).also { press(dialog, BUTTON_NEGATIVE) }
                message != null -> assertEquals(message, alert(activity, "No se pudo completar"))
                else -> TestSupport.idleUntil { !activity.busy && activity.terminal.text.endsWith("Lista: 3") }
            }
        }
        assertEquals("Empresa 1 · Bodega 2 · Caja 2\nLista: 3", activity.terminal.text.toString())
        // The saved Terminal must match what the line shows after the accepted row.
        assertEquals(Terminal(1, 2, 2, 2), TestSupport.app().connectionStore.load().terminal)
    }

    @Test
    fun displaySettingsSavedForScanner() {
        val activity = screen()
        click(activity, "Pantalla y publicidad por inactividad")
        val dialog = latest()
        assertEquals("Pantalla de la tableta", title(dialog))
        // The field starts at 60 seconds; its range is 15 to 3600, so 5 is refused and the dialog
        // stays open.
        val seconds = field(dialog, "Segundos de inactividad (15 a 3600)")
        assertEquals("60", seconds.text.toString())
        seconds.setText("5")
        press(dialog)
        assertEquals("El tiempo debe estar entre 15 y 3600 segundos.", seconds.error.toString())
        assertTrue(dialog.isShowing)

        seconds.setText("120")
        val boxes = views(dialog.window!!.decorView).filterIsInstance<CheckBox>()
        boxes.single { it.text.startsWith("Mostrar página") }.isChecked = true
        boxes.single { it.text.startsWith("Usar teclado") }.isChecked = false
        // Spinner index 1 selects ImageFit.CENTER_CROP.
        views(dialog.window!!.decorView).filterIsInstance<Spinner>().single().setSelection(1)
        press(dialog)
        assertFalse(dialog.isShowing)
        assertEquals("Presentación guardada", ShadowToast.getTextOfLatestToast())
        // The stored options reflect the checked page box, 120 seconds, the unchecked keyboard box
        // and the selected fit.
        assertEquals(TabletOptions(true, 120, false, ImageFit.CENTER_CROP), TabletSettingsStore(TestSupport.app()).loadSettings())
    }

    @Test
    fun backToScanner() {
        val activity = screen()
        // The back button just finishes the screen.
        click(activity, "Volver al solralor")
        assertTrue(activity.isFinishing)
    }
}
