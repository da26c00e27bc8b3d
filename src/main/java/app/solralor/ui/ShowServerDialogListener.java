package app.solralor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import mx.com.nornelia.solralor.ConfigActivity;

public final class ShowServerDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText hostInput;
    public final EditText descriptionInput;
    public final EditText portInput;
    public final EditText userInput;
    public final EditText passwordInput;
    public final EditText databaseInput;
    public final ConfigActivity activity;
    public final ServerConnection server;

    public ShowServerDialogListener(AlertDialog dialog, ConfigActivity activity, ServerConnection server, EditText hostInput, EditText descriptionInput, EditText portInput, EditText userInput, EditText passwordInput, EditText databaseInput) {
        this.dialog = dialog;
        this.activity = activity;
        this.server = server;
        this.hostInput = hostInput;
        this.descriptionInput = descriptionInput;
        this.portInput = portInput;
        this.userInput = userInput;
        this.passwordInput = passwordInput;
        this.databaseInput = databaseInput;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        // Positive and neutral buttons are hooked after show. Setting their listeners
        // directly stops the automatic dismiss, so each listener decides when to close.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ConfigClickListener(this.dialog, this.activity, this.server, this.hostInput, this.descriptionInput, this.portInput, this.userInput, this.passwordInput, this.databaseInput));
        // Passing hostInput before server selects the other ConfigClickListener constructor, so
        // this button acts differently from the positive one.
        this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new ConfigClickListener(this.dialog, this.activity, this.hostInput, this.server, this.descriptionInput, this.portInput, this.userInput, this.passwordInput, this.databaseInput));
    }
}
