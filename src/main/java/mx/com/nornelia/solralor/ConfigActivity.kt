/*
 * Builds the screen for editing the terminal's server connections and tablet display settings, and
 * shows it only after the AdminAuthDialog check started in onCreate. refreshView draws the
 * terminal assignment and one card per saved connection from serverList into the terminal and
 * conexiones views. Those lateinit views must be assigned before refreshView runs, or Kotlin
 * throws UninitializedPropertyAccessException. The server and display dialogs create their buttons
 * with null listeners. Listener objects receive the dialog and its input views through
 * OnShowListener and wire the buttons once the dialog is shown. buildServer turns the server
 * dialog's fields into a validated ServerConnection.
 */
package mx.com.nornelia.solralor

import android.app.AlertDialog
import android.os.Bundle
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import app.solralor.ui.AdminAuthDialog
import app.solralor.ui.ConfigAction
import app.solralor.ui.ConfigCallback
import app.solralor.ui.ConfigSelectHandler
import app.solralor.ui.ConfirmClickListener
import app.solralor.ui.ConnectionState
import app.solralor.ui.LoadingActivity
import app.solralor.ui.ImageFit
import app.solralor.ui.NoopFunction
import app.solralor.ui.SelectionInvoker
import app.solralor.ui.ServerActions
import app.solralor.ui.ServerConnection
import app.solralor.ui.ShowPresentationDialogListener
import app.solralor.ui.ShowServerDialogListener
import app.solralor.ui.TabletSettingsStore
import app.solralor.ui.ViewFactory
import com.journeyapps.barcodescanner.ScanContract
import java.util.UUID

class ConfigActivity : LoadingActivity() {

    /**
     * Registered in a field initializer, so it happens during construction; Android requires
     * activity result launchers to be registered before the activity is started. Scan results are
     * handed to ConfigSelectHandler.
     */
    val importLauncher = registerForActivityResult(ScanContract(), ConfigSelectHandler(this))
    /**
     * Exposed as a plain field for Java callers, and it is the single source refreshView reads
     * both the terminal assignment and the connection list from.
     */
    @JvmField
    var serverList = ConnectionState()
    lateinit var terminal: TextView
    lateinit var conexiones: LinearLayout

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Keep server credentials out of screenshots and the recents screen
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // onCreate sets no content here and hands the rest to the authorization dialog, with
        // ConfigAction codes 0 and 1 as its two outcomes.
        AdminAuthDialog.authorizeAdmin(this, true, ConfigAction(this, 0), ConfigAction(this, 1))
    }

    fun refreshView() {
        val assignment = serverList.terminal
        // A negative listId counts as unassigned; otherwise the list is shown 1-based, so listId 0
        // displays "1" and -1 displays the company-default text.
        val assignedList = assignment.listId.takeIf { it >= 0 }?.plus(1)?.toString()
            ?: "Configurada en la empresa"
        terminal.text = "Empresa ${assignment.companyId} · Bodega ${assignment.warehouseId} · Caja ${assignment.boxId}\n" +
            "Lista: $assignedList"

        // Clearing first lets refreshView be called repeatedly without stacking duplicate cards.
        conexiones.removeAllViews()
        if (serverList.connections.isEmpty()) {
            conexiones.addView(
                ViewFactory.createTextViewDefaultSize(this, "Aún no hay servidores. Agrega uno o lee el QR generado en Vendix.")
            )
        }
        serverList.connections.forEach { server ->
            val group = ViewFactory.createCard(this)
            // When findCurrent returns null the comparison is false, so no card gets the active
            // mark.
            val current = serverList.findCurrent()?.id == server.id
            val status = if (current) "✓ Activo · " else ""
            // Cloud entries hide host, port and database and show their group instead.
            val summary = if (server.isCloudHost()) "☁ ${server.description} · Grupo ${server.group}"
                else "${server.description} · ${server.host}:${server.port} · ${server.database}"
            group.addView(ViewFactory.createTextView(this, status + summary, 17f, true))
            group.addView(ViewFactory.createButton(this, "Probar y usar", false, ServerActions(this, server, 0)))
            // Cloud entries get no edit button, matching showServerDialog's refusal to edit them.
            if (!server.isCloudHost()) {
                group.addView(ViewFactory.createButton(this, "Editar", true, ServerActions(this, server, 1)))
            }
            group.addView(
                ViewFactory.createButton(this, "Eliminar conexión guardada", true, ServerActions(this, server, 2))
            )
            conexiones.addView(group)
        }
    }

    fun replaceServers(state: ConnectionState, clearFirst: Boolean) {
        // The swap runs through runTask: SelectionInvoker carries the new state and the clearFirst
        // flag, and ConfigCallback code 4 receives the result.
        runTask(SelectionInvoker(clearFirst, this, state), NoopFunction(2), ConfigCallback(this, 4))
    }

    /**
     * Asks for confirmation before a scanned connection is added; for cloud hosts the host details
     * stay hidden, as on the cards.
     */
    fun showAddDialog(server: ServerConnection) {
        AlertDialog.Builder(this)
            .setTitle("Agregar conexión QR")
            .setMessage(
                if (server.isCloudHost()) "Nube Vendix · Servidor protegido"
                else "${server.host}:${server.port}\nBase: ${server.database}"
            )
            .setPositiveButton("Agregar", ConfirmClickListener(this, server, 0))
            .setNegativeButton("Cancelar", null)
            .show()
    }

    fun showServerDialog(server: ServerConnection?) {
        // A null server passes this check (null == true is false), and null means a new local
        // server.
        if (server?.isCloudHost() == true) {
            showAlert("Servidor protegido", "Vuelve a agregar la nube mediante QR o número de grupo.")
            return
        }
        val content = ViewFactory.createVerticalLayout(this).apply {
            setPadding(ViewFactory.dp(this@ConfigActivity, 20), 0, ViewFactory.dp(this@ConfigActivity, 20), 0)
        }
        val descriptionInput = ViewFactory.createEditText(this, "Descripción", server?.description ?: "Servidor local")
        val hostInput = ViewFactory.createEditText(this, "Servidor / IP", server?.host ?: "")
        // A new server starts with port 3307.
        val portInput = ViewFactory.createEditText(this, "Puerto", (server?.port ?: 3307).toString(), true)
        val userInput = ViewFactory.createEditText(this, "Usuario", server?.user ?: "root")
        val passwordInput = ViewFactory.createEditText(this, "Contraseña", server?.password ?: "", false, true)
        val databaseInput = ViewFactory.createEditText(this, "Base de datos", server?.database ?: "nornelia")
        arrayOf(descriptionInput, hostInput, portInput, userInput, passwordInput, databaseInput).forEach(content::addView)

        val scrollView = ScrollView(this).apply { addView(content) }
        // Save and Test get null listeners here because the buttons only exist after show;
        // ShowServerDialogListener attaches their behavior using the dialog and the six inputs.
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (server == null) "Agregar servidor local" else "Editar servidor")
            .setView(scrollView)
            .setPositiveButton("Guardar", null)
            .setNeutralButton("Probar", null)
            .setNegativeButton("Cancelar", null)
            .create()

        dialog.setOnShowListener(
            ShowServerDialogListener(
                dialog, this, server, hostInput, descriptionInput, portInput, userInput, passwordInput, databaseInput
            )
        )
        dialog.show()
        // The dialog has its own window, so the activity's FLAG_SECURE does not cover it, and the
        // password field would otherwise be capturable.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    fun showDisplaySettings() {
        val settings = TabletSettingsStore(this)
        // The stored values prefill every control, so saving without changes writes back what was
        // loaded.
        val current = settings.loadSettings()
        val content = ViewFactory.createVerticalLayout(this).apply {
            setPadding(ViewFactory.dp(this@ConfigActivity, 24), 0, ViewFactory.dp(this@ConfigActivity, 24), 0)
        }

        val protectorSwitch = CheckBox(this).apply {
            text = "Mostrar página de la empresa por inactividad"
            textSize = 18f
            minHeight = ViewFactory.dp(this@ConfigActivity, 60)
            isChecked = current.protector
        }
        val secondsInput = ViewFactory
            .createEditText(this, "Segundos de inactividad (15 a 3600)",
                current.seconds.toString(), true)
        val keyboardSwitch = CheckBox(this).apply {
            text = "Usar teclado numérico grande de Vendix"
            textSize = 18f
            minHeight = ViewFactory.dp(this@ConfigActivity, 60)
            isChecked = current.ownKeyboard
        }

        content.apply {
            addView(protectorSwitch)
            addView(secondsInput)
            addView(keyboardSwitch)
        }

        content.addView(
            ViewFactory.createTextView(this, "Ajuste de la foto del producto", 18f, true)
        )
        // The spinner positions follow ImageFit.entries order, and the same list is passed to the
        // save listener to map the selected position back to a mode.
        val photoModes = ImageFit.entries
        val photoModeSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@ConfigActivity,
                android.R.layout.simple_spinner_dropdown_item,
                ArrayList(photoModes.map(ImageFit::label)))
            minimumHeight = ViewFactory.dp(this@ConfigActivity, 56)
            setSelection(photoModes.indexOf(current.photoMode))
            contentDescription = "Ajuste de la foto del producto"
        }
        content.addView(photoModeSpinner)
        content.addView(
            ViewFactory
                .createTextViewDefaultSize(this,
                    "Completa: muestra toda la foto y puede dejar espacios. " +
                    "Llenar: conserva proporciones y recorta los bordes. " +
                    "Estirar: ocupa todo el espacio y puede deformar la foto.")
        )

        content.addView(
            ViewFactory
                .createTextViewDefaultSize(
                    this,
                    "La pantalla completa usa generales.paginaweb de la empresa seleccionada. " +
                        "Solo se abre si responde como página web. Tocar la pantalla o escanear un código " +
                        "vuelve al solralor. El banner lateral permanece como está."
                )
        )

        val scrollView = ScrollView(this).apply { addView(content) }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Pantalla de la tableta")
            .setView(scrollView)
            .setPositiveButton("Guardar", null)
            .setNegativeButton("Cancelar", null)
            .create()
        // The listener gets the controls, the photoModes list that maps spinner positions back to
        // ImageFit values, and the same store the values were loaded from.
        dialog.setOnShowListener(
            ShowPresentationDialogListener(
                dialog,
                protectorSwitch,
                keyboardSwitch,
                secondsInput,
                photoModeSpinner,
                photoModes,
                this,
                settings
            )
        )
        dialog.show()
    }

    companion object {
        @JvmStatic
        fun buildServer(
            existing: ServerConnection?,
            descriptionInput: EditText,
            hostInput: EditText,
            portInput: EditText,
            userInput: EditText,
            passwordInput: EditText,
            databaseInput: EditText
        ): ServerConnection {
            // Editing keeps the existing id so the saved entry is replaced rather than duplicated;
            // a new server gets a random UUID.
            val id = existing?.id ?: UUID.randomUUID().toString()
            return ServerConnection(
                id = id,
                description = descriptionInput.text.toString().trim().ifEmpty { "Servidor local" },
                host = hostInput.text.toString().trim(),
                port = portInput.text.toString().toIntOrNull() ?: 0,
                user = userInput.text.toString().trim(),
                password = passwordInput.text.toString(),
                database = databaseInput.text.toString().trim()
            ).also(ServerConnection::validate)
        }
    }
}
