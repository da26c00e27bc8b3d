package app.solralor.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class KeypadKeyListener implements DialogInterface.OnKeyListener {
    public final BarcodeDialog keypad;

    public KeypadKeyListener(BarcodeDialog keypad) {
        this.keypad = keypad;
    }

    @Override // android.content.DialogInterface.OnKeyListener
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Only key-down is handled; key-up returns false, so each press counts once.
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        // Enter and numpad Enter both submit.
        if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // The delete key is sent to the keypad as the backspace symbol.
            if (keyCode != KeyEvent.KEYCODE_DEL) {
                char unicodeChar = (char) keyEvent.getUnicodeChar();
                // Only '0' to '9' pass.
                if ('0' > unicodeChar || unicodeChar > '9') {
                    return false;
                }
                this.keypad.onKeyPressed(String.valueOf(unicodeChar));
                return true;
            }
            this.keypad.onKeyPressed("⌫");
            return true;
        }
        this.keypad.submit();
        return true;
    }
}
