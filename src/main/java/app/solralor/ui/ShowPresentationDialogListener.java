/*
 * Once the presentation dialog is shown, wires its positive button to PresentationSaveListener and
 * passes on every control the save reads, plus the settings store. Setting the listener after show
 * replaces AlertDialog's automatic dismiss, so the dialog closes only when the save succeeds.
 */
package app.solralor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import kotlin.enums.EnumEntries;

import mx.com.nornelia.solralor.ConfigActivity;

public final class ShowPresentationDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final CheckBox protectorCheck;
    public final EditText input;
    public final EnumEntries entries;
    public final Spinner spinner;
    public final CheckBox keyboardCheck;
    public final ConfigActivity activity;
    public final TabletSettingsStore repository;

    public ShowPresentationDialogListener(AlertDialog dialog, CheckBox protectorCheck, CheckBox keyboardCheck, EditText input, Spinner spinner, EnumEntries entries, ConfigActivity activity, TabletSettingsStore repository) {
        this.dialog = dialog;
        this.protectorCheck = protectorCheck;
        this.input = input;
        this.keyboardCheck = keyboardCheck;
        this.entries = entries;
        this.spinner = spinner;
        this.repository = repository;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        // Both CheckBox parameters have the same type, so swapping them would still compile yet
        // store each flag in the other's place.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PresentationSaveListener(this.dialog, this.protectorCheck, this.keyboardCheck, this.input, this.spinner, this.entries, this.activity, this.repository));
    }
}
