/*
 * Validates the group number typed into a dialog. A positive integer closes the dialog and runs
 * TaskRunner mode 3 with that number and ConfigCallback mode 5. Any other input marks the field
 * with an error and leaves the dialog open.
 */
package app.solralor.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import kotlin.text.StringsKt;

import mx.com.nornelia.solralor.ConfigActivity;

public final class GroupClickListener implements View.OnClickListener {
    public final EditText input;
    public final AlertDialog dialog;
    public final ConfigActivity activity;

    public GroupClickListener(AlertDialog dialog, EditText input, ConfigActivity activity) {
        this.input = input;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Integer intOrNull = StringsKt.toIntOrNull(this.input.getText().toString());
        // For example "0", "-3" or "abc" are rejected, while "12" passes as 12.
        if (intOrNull == null || intOrNull.intValue() <= 0) {
            this.input.setError("Número de grupo inválido");
        } else {
            this.dialog.dismiss();
            this.activity.runTask(new TaskRunner(3, intOrNull), new ConfigCallback(this.activity, 5));
        }
    }
}
