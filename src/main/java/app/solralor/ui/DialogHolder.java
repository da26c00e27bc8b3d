/*
 * Wraps an AlertDialog as a StateObserver so the activity's dialog registry can hold and release
 * it.
 */
package app.solralor.ui;

import android.app.AlertDialog;

import observers.StateObserver;

public final class DialogHolder implements StateObserver {
    public final AlertDialog dialog;

    public DialogHolder(AlertDialog dialog) {
        this.dialog = dialog;
    }
}
