/*
 * Adapts a Kotlin no-argument function to a view click listener. Each click runs the stored action
 * and ignores both the clicked view and the action's result.
 */
package app.solralor.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ModeClickListener implements View.OnClickListener {
    public final int mode;
    public final Function0 action;

    public ModeClickListener(Function0 action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Every mode invokes the action.
        this.action.invoke();
    }
}
