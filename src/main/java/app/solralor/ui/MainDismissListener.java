/*
 * Restores the main activity's state when a dialog closes, with the steps picked by mode. Mode 0
 * resumes scanning, focus and refresh, mode 1 drops the stored payment dialog, and any other mode
 * only restarts refresh.
 */
package app.solralor.ui;

import android.content.DialogInterface;

import mx.com.nornelia.solralor.MainActivity;

public final class MainDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final MainActivity activity;

    public MainDismissListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                // The pause is lifted and the code field refocused before refresh restarts.
                mainActivity.scanPaused = false;
                mainActivity.focusCodeInput();
                mainActivity.restartRefresh();
                return;
            case 1:
                // Clears the activity's handle to the payment dialog that just closed.
                mainActivity.paymentDialog = null;
                return;
            default:
                mainActivity.restartRefresh();
                return;
        }
    }
}
