package app.solralor.ui;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.collections.SetsKt;

import mx.com.nornelia.solralor.MainActivity;

public final class MainEditorActionListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;
    public final EditText input;

    public MainEditorActionListener(MainActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Enter (66) or numpad Enter (160) counts only on its first key-down, so holding the key
        // does not resubmit.
        boolean enterPressed = keyEvent != null && keyEvent.getAction() == 0 && keyEvent.getRepeatCount() == 0 && SetsKt.setOf((Object[]) new Integer[]{66, 160}).contains(Integer.valueOf(keyEvent.getKeyCode()));
        // IME action 3 is search and 6 is done; either one submits the typed code.
        if (actionId == 3 || actionId == 6 || enterPressed) {
            this.activity.submitCode(this.input.getText().toString());
            return true;
        }
        return false;
    }
}
