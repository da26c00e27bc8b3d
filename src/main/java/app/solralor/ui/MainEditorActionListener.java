package app.solralor.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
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
        // Enter or numpad Enter counts only on its first key-down, so holding the key does not
        // resubmit.
        boolean enterPressed = keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0 && SetsKt.setOf(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER).contains(keyEvent.getKeyCode());
        // The search and done IME actions submit the typed code.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || enterPressed) {
            this.activity.submitCode(this.input.getText().toString());
            return true;
        }
        return false;
    }
}
