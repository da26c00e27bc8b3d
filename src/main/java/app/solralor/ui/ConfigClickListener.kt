/*
 * Builds a ServerConnection from the server dialog's fields with ConfigActivity.buildServer, then
 * either starts a background test of it or saves it into the activity's server list. Any exception
 * is shown as the host field's error, and a build failure leaves the dialog open.
 */
package app.solralor.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import mx.com.nornelia.solralor.ConfigActivity

// Click handler of the server dialog: mode 0 stores the entered server in the list,
// mode 1 runs the entered server through the activity's background task.
internal class ConfigClickListener private constructor(
    private val mode: Int,
    private val dialog: AlertDialog,
    private val activity: ConfigActivity,
    private val config: ServerConnection?,
    private val hostField: EditText,
    private val descriptionField: EditText,
    private val portField: EditText,
    private val userField: EditText,
    private val passwordField: EditText,
    private val databaseField: EditText,
) : View.OnClickListener {

    /**
     * This constructor and the next differ only in the order of hostField and config, which
     * chooses mode 1 here and mode 0 below. Callers must keep the argument order of the mode they
     * mean.
     */
    constructor(
        dialog: AlertDialog,
        activity: ConfigActivity,
        hostField: EditText,
        config: ServerConnection?,
        descriptionField: EditText,
        portField: EditText,
        userField: EditText,
        passwordField: EditText,
        databaseField: EditText,
    ) : this(1, dialog, activity, config, hostField, descriptionField, portField, userField, passwordField, databaseField)

    constructor(
        dialog: AlertDialog,
        activity: ConfigActivity,
        config: ServerConnection?,
        hostField: EditText,
        descriptionField: EditText,
        portField: EditText,
        userField: EditText,
        passwordField: EditText,
        databaseField: EditText,
    ) : this(0, dialog, activity, config, hostField, descriptionField, portField, userField, passwordField, databaseField)

    override fun onClick(v: View?) {
        if (mode != 0) {
            try {
                val server = ConfigActivity.buildServer(config, descriptionField, hostField, portField, userField, passwordField, databaseField)
                // The neutral button is disabled before the task starts so it cannot be pressed
                // again; nothing in this class enables it again.
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled = false
                activity.runTask(TaskRunner(1, server), TaskRunner(2, dialog), ConfigCallback(activity, 3))
            } catch (e: Exception) {
                hostField.error = e.message
            }
            return
        }
        // Store the entered server, replacing the one with the same id
        try {
            val server = ConfigActivity.buildServer(config, descriptionField, hostField, portField, userField, passwordField, databaseField)
            // Dismissal comes only after the build succeeds, so bad input keeps the dialog open.
            dialog.dismiss()
            val serverList = activity.serverList
            // Dropping any entry with the same id and then appending means an edited server
            // replaces its old entry and moves to the end of the list.
            val remaining = serverList.connections
                .filter { it.id != server.id }
                .toMutableList<ServerConnection>()
            remaining.add(server)
            // A non-blank current id is kept. Only a blank one takes the new id, so the first
            // server saved becomes current.
            val newCurrent = if (serverList.current.isNotBlank()) serverList.current else server.id
            val updatedList = serverList.copy(connections = remaining, current = newCurrent)
            // The flag is computed against the list as it was before this update. It is also true
            // when config is null and no current server is found.
            activity.replaceServers(updatedList, config?.id == serverList.findCurrent()?.id)
        } catch (e: Exception) {
            hostField.error = e.message
        }
    }
}
