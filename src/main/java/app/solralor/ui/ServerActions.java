/*
 * Groups the actions for one saved server on the config screen, chosen by mode. Mode 0 queues mode
 * 3 as a task, mode 1 opens the edit dialog, and mode 2 asks the user to confirm removal. Mode 3
 * or higher does the switch itself: disconnect, connect to this server, and save it as current.
 */
package app.solralor.ui;

import android.app.AlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import mx.com.nornelia.solralor.ConfigActivity;

public final class ServerActions implements Function0 {
    public final int mode;
    public final ConfigActivity activity;
    public final ServerConnection server;

    public ServerActions(ConfigActivity activity, ServerConnection server, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.server = server;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                // The switch is passed to runTask together with NoopFunction mode 2, which returns
                // Unit, and ConfigCallback mode 2.
                this.activity.runTask(new ServerActions(this.activity, this.server, 3), new NoopFunction(2), new ConfigCallback(this.activity, 2));
                return Unit.INSTANCE;
            }
            case 1: {
                this.activity.showServerDialog(this.server);
                return Unit.INSTANCE;
            }
            case 2: {
                // A null negative listener only closes the dialog, so only the positive button,
                // through ConfirmClickListener mode 1, acts on the server.
                new AlertDialog.Builder(this.activity).setTitle("Eliminar servidor").setMessage("Sólo se quitará de este solralor; no se borrarán datos de la base.").setPositiveButton("Eliminar", new ConfirmClickListener(this.activity, this.server, 1)).setNegativeButton("Cancelar", null).show();
                return Unit.INSTANCE;
            }
            default: {
                // The old connection is closed before this server connects, and if connect throws,
                // nothing is saved.
                this.activity.getSolralorApp().disconnectServer();
                this.activity.getSolralorApp().connectServer(this.server);
                // Keeps the connections and the terminal and sets the current id to this server's id.
                ConnectionState connectionState = this.activity.serverList.copy(this.activity.serverList.getConnections(), this.server.id, this.activity.serverList.getTerminal());
                this.activity.getSolralorApp().getConnectionStore().save(connectionState);
                return connectionState;
            }
        }
    }
}
