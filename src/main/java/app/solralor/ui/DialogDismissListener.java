/*
 * Cleanup that runs on every dismissal of the dialog, whether by button, back key or code. It
 * resets the static AdminAuthDialog.dialogShowing flag, erases the typed text so a later showing
 * starts empty, and removes the holder from the activity's dialog registry.
 */
package app.solralor.ui;

import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final LoadingActivity activity;
    public final EditText input;
    public final DialogHolder holder;

    public DialogDismissListener(EditText input, LoadingActivity activity, DialogHolder holder) {
        this.input = input;
        this.activity = activity;
        this.holder = holder;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // Clears the showing flag and the typed text before unregistering the holder.
        AdminAuthDialog.dialogShowing = false;
        this.input.getText().clear();
        this.activity.getDialogs().unregister(this.holder);
    }
}
