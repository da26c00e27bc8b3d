package app.solralor.ui;

import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final LoadingActivity repository;
    public final EditText input;
    public final DialogHolder session;

    public DialogDismissListener(EditText input, LoadingActivity repository, DialogHolder session) {
        this.input = input;
        this.repository = repository;
        this.session = session;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // Clears the showing flag and the typed text before unregistering the session.
        AdminAuthDialog.dialogShowing = false;
        this.input.getText().clear();
        this.repository.getDialogs().unregister(this.session);
    }
}
