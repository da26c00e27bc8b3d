/*
 * Runs one configuration-screen action chosen by kind. Kind 0 builds the whole screen and starts
 * loading the saved connections. Kinds 2 to 6 open a dialog, the QR scanner or the display
 * settings, and kinds 1 and 7 close the activity. Kind 0 stores the body, progress bar, terminal
 * text and connection list on the activity, and gives each button a new ConfigAction whose kind
 * runs on tap. Any kind without its own branch, such as 8, returns connectionStore.load(), which
 * the loading task hands to ConfigCallback kind 0.
 */
package app.solralor.ui

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import androidx.core.view.ViewCompat
import com.journeyapps.barcodescanner.ScanOptions
import mx.com.nornelia.solralor.ConfigActivity

class ConfigAction(
    private val activity: ConfigActivity,
    private val kind: Int,
) : () -> Any? {
    /**
     * Only the else branch returns a real value. Every numbered branch falls through to Unit.
     */
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val root = ViewFactory.createVerticalLayout(activity)
                root.setBackgroundColor(-919565)
                val scroll = ScrollView(activity)
                scroll.isFillViewport = true
                val content = ViewFactory.createVerticalLayout(activity)
                content.setPadding(
                    ViewFactory.dp(activity, 18),
                    ViewFactory.dp(activity, 12),
                    ViewFactory.dp(activity, 18),
                    ViewFactory.dp(activity, 20),
                )
                // body must be assigned before the calls below, because they all add views through
                // activity.body rather than through content.
                activity.body = content
                activity.body.addView(ViewFactory.createTextView(activity, "Configuración", 26f, true))
                activity.body.addView(ViewFactory.createTextViewDefaultSize(activity, "Servidores, terminal y presentación del solralor", 14f))
                val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
                bar.isIndeterminate = true
                bar.visibility = View.GONE
                activity.progress = bar
                // The bar is full width and 4 dp tall, and starts hidden. LoadTask sets it
                // back to GONE after every task.
                activity.body.addView(activity.progress, LinearLayout.LayoutParams(MATCH_PARENT, ViewFactory.dp(activity, 4)))
                // Only body goes inside the ScrollView, so a long list of servers and buttons
                // scrolls while the root keeps its insets padding.
                scroll.addView(activity.body)
                root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                // Pads the root with the system bar insets
                ViewCompat.setOnApplyWindowInsetsListener(root, DispatchFunction(0))
                activity.setContentView(root)
                // Asked for after setContentView, so the root is attached and the listener can pad
                // it straight away.
                ViewCompat.requestApplyInsets(root)
                // This loading text stays until ConfigCallback kind 0 gets the loaded state and
                // calls refreshView.
                activity.terminal = ViewFactory.createTextViewDefaultSize(activity, "Cargando configuración\u2026", 15f)
                activity.body.addView(activity.terminal)
                activity.conexiones = ViewFactory.createVerticalLayout(activity)
                activity.body.addView(activity.conexiones)
                // Each button gets its own ConfigAction, so a tap runs the branch with that kind:
                // 2 here, then 3 to 7 for the buttons below.
                activity.body.addView(ViewFactory.createButton(activity, "\u2795 Agregar servidor local", false, ConfigAction(activity, 2)))
                activity.body.addView(ViewFactory.createButton(activity, "\u2601 Agregar nube por grupo", false, ConfigAction(activity, 3)))
                activity.body.addView(ViewFactory.createButton(activity, "\uD83D\uDCF7 Leer QR de conexión", true, ConfigAction(activity, 4)))
                activity.body.addView(ViewFactory.createButton(activity, "Empresa, bodega, caja y lista", true, ConfigAction(activity, 5)))
                activity.body.addView(ViewFactory.createButton(activity, "Pantalla y publicidad por inactividad", true, ConfigAction(activity, 6)))
                activity.body.addView(ViewFactory.createButton(activity, "Volver al solralor", true, ConfigAction(activity, 7)))
                // Kind 8 has no branch of its own, so the task's work is connectionStore.load().
                // ConfigCallback kind 0 casts that result to ConnectionState.
                activity.runTask(ConfigAction(activity, 8), NoopFunction(2), ConfigCallback(activity, 0))
            }
            1 -> activity.finish()
            // A null argument is passed when adding a server rather than editing one.
            2 -> activity.showServerDialog(null)
            3 -> {
                val group = ViewFactory.createEditText(activity, "Número de grupo", numeric = true)
                // The positive button gets no listener here. ShowGroupDialogListener gets the
                // dialog and the group field once the dialog is shown.
                val dialog =
                    android.app
                        .AlertDialog.Builder(activity)
                        .setTitle("Nube DemoPOS")
                        .setView(group)
                        .setPositiveButton("Obtener", null)
                        .setNegativeButton("Cancelar", null)
                        .create()
                dialog.setOnShowListener(ShowGroupDialogListener(dialog, group, activity))
                dialog.show()
            }
            4 -> {
                val options = ScanOptions()
                // Scans QR codes only, with no beep and without locking the orientation.
                options.setDesiredBarcodeFormats(listOf("QR_CODE"))
                options.addExtra("PROMPT_MESSAGE", "QR de conexión DemoPOS")
                options.addExtra("BEEP_ENABLED", false)
                options.addExtra("SCAN_ORIENTATION_LOCKED", false)
                // The scan result goes to whatever callback importLauncher was registered with,
                // not back to this method.
                activity.importLauncher.launch(options)
            }
            5 -> {
                val form = ViewFactory.createVerticalLayout(activity)
                form.setPadding(ViewFactory.dp(activity, 20), 0, ViewFactory.dp(activity, 20), 0)
                // These three fields read activity.serverList.terminal, so serverList must already
                // be set when this kind runs.
                val company = ViewFactory.createEditText(activity, "Empresa", activity.serverList.terminal.companyId.toString(), true)
                val warehouse = ViewFactory.createEditText(activity, "Bodega", activity.serverList.terminal.warehouseId.toString(), true)
                val register = ViewFactory.createEditText(activity, "Caja (publicidad)", activity.serverList.terminal.boxId.toString(), true)
                val priceList = Spinner(activity)
                priceList.adapter =
                    ArrayAdapter(
                        activity,
                        android.R.layout.simple_spinner_dropdown_item,
                        listOf(
                            "Lista configurada en la empresa",
                            "Lista 1 \u00b7 Base",
                            "Lista 2",
                            "Lista 3",
                            "Lista 4",
                            "Lista 5",
                            "Lista 6",
                        ),
                    )
                // The spinner's first entry stands for the company's list, so index = listId + 1.
                // For example, listId -1 selects "Lista configurada en la empresa", listId 0
                // selects "Lista 1 · Base" and listId 2 selects "Lista 3".
                priceList.setSelection(activity.serverList.terminal.listId + 1)
                form.addView(company)
                form.addView(warehouse)
                form.addView(register)
                form.addView(ViewFactory.createTextViewDefaultSize(activity, "Lista de precios"))
                form.addView(priceList)
                val dialog =
                    AlertDialog
                        .Builder(activity)
                        .setTitle("Terminal del solralor")
                        .setView(form)
                        .setPositiveButton("Validar y guardar", null)
                        .setNegativeButton("Cancelar", null)
                        .create()
                // Note the argument order: priceList comes before register. Kind 1 tells
                // DialogShowListener which handling to use.
                dialog.setOnShowListener(DialogShowListener(dialog, company, warehouse, priceList, register, activity, 1))
                dialog.show()
            }
            6 -> activity.showDisplaySettings()
            7 -> activity.finish()
            else -> return activity.solralorApp.connectionStore.load()
        }
        return Unit
    }
}
