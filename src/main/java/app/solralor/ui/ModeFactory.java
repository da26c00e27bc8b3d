/*
 * Kotlin supplier that builds one app service per call, chosen by mode. Mode 0 gives a connection
 * store, mode 1 a query executor over the app's SQL service, mode 2 an SQL holder over the app's
 * query executor, and any other mode a license manager. Each call creates a new object.
 */
package app.solralor.ui;

import kotlin.jvm.functions.Function0;

import mx.com.nornelia.solralor.SolralorApp;

public final class ModeFactory implements Function0 {
    public final int mode;
    public final SolralorApp app;

    public ModeFactory(SolralorApp app, int mode) {
        this.mode = mode;
        this.app = app;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                return new ConnectionStore(this.app);
            }
            case 1: {
                return new QueryExecutor(this.app.getSqlService());
            }
            case 2: {
                return new SqlHolder(this.app.getQueryExecutor());
            }
            default: {
                return new LicenseManager(this.app);
            }
        }
    }
}
