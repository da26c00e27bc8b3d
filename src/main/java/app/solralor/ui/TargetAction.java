/*
 * Runs one of three jobs chosen by mode, and each job casts target and argument to the types it
 * needs. Mode 0 asks the database whether a code belongs to an active employee with access level
 * 1. Mode 1 checks a terminal's company and warehouse on the current server and saves the
 * terminal. Any other mode forwards a key to a barcode dialog. A mode that does not match the
 * target's type fails with ClassCastException.
 */
package app.solralor.ui;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import mx.com.nornelia.solralor.SolralorApp;
import mx.com.nornelia.solralor.ConfigActivity;

public final class TargetAction implements Function0 {
    public final int mode;
    public final Object target;
    public final Object argument;

    public TargetAction(int mode, Object target, Object argument) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                // true when an active employee with access level 1 has this code
                List query = ((SolralorApp) this.target).getQueryExecutor().query("SELECT id FROM empleados WHERE NoActivado=0 AND REPLACE(REPLACE(TRIM(CAST(AES_DECRYPT(codigo,'AES_KEY_PLACEHOLDER') AS CHAR)),CHAR(13),''),CHAR(10),'')=%s AND COALESCE(NULLIF(nivacc,0),3)=1 LIMIT 1", CollectionsKt.listOf((String) this.argument));
                // Any row found means a match, and the query asks for at most one.
                return Boolean.valueOf(!query.isEmpty());
            case 1:
                ServerConnection server = ((ConfigActivity) this.target).serverList.findCurrent();
                if (server == null) {
                    // This check comes before connecting, so nothing is connected or saved without
                    // a selected server.
                    throw new IllegalStateException("Selecciona un servidor primero.");
                }
                ((ConfigActivity) this.target).getSolralorApp().connectServer(server);
                Terminal term = (Terminal) this.argument;
                // Each failed check throws before the save below, so a terminal that fails either
                // lookup is never stored.
                if (((ConfigActivity) this.target).getSolralorApp().getQueryExecutor().query("SELECT id FROM generales WHERE id=%s LIMIT 1", CollectionsKt.listOf(Integer.valueOf(term.companyId))).isEmpty()) {
                    throw new IllegalStateException("La empresa no existe en el servidor seleccionado.");
                }
                // The warehouse must be listed under this same company, not merely exist.
                if (((ConfigActivity) this.target).getSolralorApp().getQueryExecutor().query("SELECT idbodega FROM generalesbodega WHERE idempresa=%s AND idbodega=%s LIMIT 1", CollectionsKt.listOf((Object[]) new Integer[]{Integer.valueOf(term.companyId), Integer.valueOf(term.warehouseId)})).isEmpty()) {
                    throw new IllegalStateException("La bodega no pertenece a la empresa seleccionada.");
                }
                // Keeps the first two fields of serverList and replaces only the terminal
                // with term.
                ConnectionState connectionState = ((ConfigActivity) this.target).serverList.copy(((ConfigActivity) this.target).serverList.getConnections(), ((ConfigActivity) this.target).serverList.getCurrent(), term);
                ((ConfigActivity) this.target).getSolralorApp().getConnectionStore().save(connectionState);
                // The saved state is also returned as the result of this call.
                return connectionState;
            // Here the target must be a BarcodeDialog and the argument a key string.
            default:
                ((BarcodeDialog) this.target).onKeyPressed((String) this.argument);
                return Unit.INSTANCE;
        }
    }
}
