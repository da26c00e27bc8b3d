package app.solralor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import mx.com.nornelia.solralor.ConfigActivity;

public final class ShowServerDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText nameInput;
    public final EditText hostInput;
    public final EditText portInput;
    public final EditText userInput;
    public final EditText passInput;
    public final EditText dbInput;
    public final ConfigActivity activity;
    public final ServerConnection server;

    public ShowServerDialogListener(AlertDialog dialog, ConfigActivity activity, ServerConnection server, EditText nameInput, EditText hostInput, EditText portInput, EditText userInput, EditText passInput, EditText dbInput) {
        this.dialog = dialog;
        this.activity = activity;
        this.server = server;
        this.nameInput = nameInput;
        this.hostInput = hostInput;
        this.portInput = portInput;
        this.userInput = userInput;
        this.passInput = passInput;
        this.dbInput = dbInput;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        // Positive and neutral buttons are hooked after show. Setting their listeners
        // directly stops the automatic dismiss, so each listener decides when to close.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ConfigClickListener(this.dialog, this.activity, this.server, this.nameInput, this.hostInput, this.portInput, this.userInput, this.passInput, this.dbInput));
        // Passing nameInput before server selects the other ConfigClickListener constructor, so
        // this button acts differently from the positive one.
        this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new ConfigClickListener(this.dialog, this.activity, this.nameInput, this.server, this.hostInput, this.portInput, this.userInput, this.passInput, this.dbInput));
    }
}
