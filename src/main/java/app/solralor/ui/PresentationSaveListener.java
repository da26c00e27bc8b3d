/*
 * Saves the presentation settings entered in a dialog when its save button is pressed. It reads
 * two checkboxes, a number field and a spinner choice into TabletOptions, stores them through the
 * settings store, then closes the dialog and shows a short confirmation. Any exception keeps the
 * dialog open and puts its message on the number field.
 */
package app.solralor.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import kotlin.enums.EnumEntries;
import kotlin.text.StringsKt;

import mx.com.nornelia.solralor.ConfigActivity;

public final class PresentationSaveListener implements View.OnClickListener {
    public final CheckBox protectorCheck;
    public final EditText input;
    public final CheckBox keyboardCheck;
    public final EnumEntries entries;
    public final Spinner spinner;
    public final TabletSettingsStore repository;
    public final AlertDialog dialog;
    public final ConfigActivity activity;

    public PresentationSaveListener(AlertDialog dialog, CheckBox protectorCheck, CheckBox keyboardCheck, EditText input, Spinner spinner, EnumEntries entries, ConfigActivity activity, TabletSettingsStore repository) {
        this.protectorCheck = protectorCheck;
        this.input = input;
        this.keyboardCheck = keyboardCheck;
        this.entries = entries;
        this.spinner = spinner;
        this.repository = repository;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        try {
            // For example "15" gives 15, while "" or "1.5" give null.
            Integer intOrNull = StringsKt.toIntOrNull(this.input.getText().toString());
            // Blank or non-numeric input becomes 0. The spinner position indexes the ImageFit
            // entries, so both must list them in the same order.
            TabletOptions settings = new TabletOptions(this.protectorCheck.isChecked(), intOrNull != null ? intOrNull.intValue() : 0, this.keyboardCheck.isChecked(), (ImageFit) this.entries.get(this.spinner.getSelectedItemPosition()));
            // Saving comes before dismiss, so a save that throws leaves the dialog open for
            // another try.
            this.repository.saveSettings(settings);
            this.dialog.dismiss();
            Toast.makeText(this.activity, "Presentación guardada", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // The error shows on the number field even when another control caused it.
            this.input.setError(e.getMessage());
        }
    }
}
