package app.solralor.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NoopFunction implements Function0 {
    public final int mode;

    public NoopFunction(int mode) {
        this.mode = mode;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Only mode 1 produces a value, a new SqlService on each call. All other modes
        // return Unit.
        switch (this.mode) {
            case 0:
                return Unit.INSTANCE;
            case 1:
                return new SqlService();
            default:
                return Unit.INSTANCE;
        }
    }
}
