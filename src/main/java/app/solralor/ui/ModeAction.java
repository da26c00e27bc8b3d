/*
 * Kotlin no-argument callback for a barcode dialog: mode 0 dismisses it and any other mode submits
 * it. It returns Unit because Function0 must return an object.
 */
package app.solralor.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ModeAction implements Function0 {
    public final int mode;
    public final BarcodeDialog dialog;

    public ModeAction(BarcodeDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.dialog.dismiss();
                return Unit.INSTANCE;
            default:
                this.dialog.submit();
                return Unit.INSTANCE;
        }
    }
}
