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
                int defaultValue = SolralorApp.defaultValue;
                return new ConnectionStore(this.app);
            }
            case 1: {
                int defaultValue = SolralorApp.defaultValue;
                return new QueryExecutor(this.app.getConnectionManager());
            }
            case 2: {
                int defaultValue = SolralorApp.defaultValue;
                return new SqlHolder(this.app.getLocalStore());
            }
            default: {
                int defaultValue = SolralorApp.defaultValue;
                return new LicenseManager(this.app);
            }
        }
    }
}
