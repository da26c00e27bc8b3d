/*
 * Attaches the group-number check to the dialog's positive button once the dialog is shown,
 * because AlertDialog creates its buttons only then. A listener set this way replaces the
 * automatic dismiss, so the dialog stays open until GroupClickListener accepts a number.
 */
package app.solralor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import mx.com.nornelia.solralor.ConfigActivity;

public final class ShowGroupDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final ConfigActivity activity;

    public ShowGroupDialogListener(AlertDialog dialog, EditText input, ConfigActivity activity) {
        this.dialog = dialog;
        this.input = input;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new GroupClickListener(this.dialog, this.input, this.activity));
    }
}
