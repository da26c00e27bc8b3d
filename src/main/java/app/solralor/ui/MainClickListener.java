/*
 * Handles a dialog button press on the main activity in a way picked by mode: it either re-checks
 * payment or opens the API client's payment link through a view intent. The dialog and the pressed
 * button are ignored.
 */
package app.solralor.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import mx.com.nornelia.solralor.MainActivity;

public final class MainClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity mainActivity = this.activity;
        // Modes 0 and 2 both re-check payment. Mode 1 opens the link and reports a failure, and
        // any other mode opens the link and ignores failure.
        switch (this.mode) {
            case 0: {
                mainActivity.checkPayment();
                return;
            }
            case 1: {
                boolean failed;
                try {
                    mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mainActivity.getSolralorApp().getApiClient().getPaymentLink())));
                    failed = false;
                } catch (Throwable e) {
                    failed = true;
                }
                if (failed) {
                    mainActivity.showAlert("Pago", "No se pudo abrir el enlace de pago.");
                    return;
                }
                return;
            }
            case 2: {
                mainActivity.checkPayment();
                return;
            }
            default: {
                try {
                    mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mainActivity.getSolralorApp().getApiClient().getPaymentLink())));
                    return;
                } catch (Throwable e) {
                    // opening the payment link is best effort here
                    return;
                }
            }
        }
    }
}
