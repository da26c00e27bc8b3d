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
        // Only key-down (action 0) is handled; key-up returns false, so each press counts once.
        if (keyEvent.getAction() != 0) {
            return false;
        }
        // 66 is Enter and 160 is numpad Enter; both submit.
        if (keyCode != 66 && keyCode != 160) {
            // 67 is the delete key, sent to the keypad as the backspace symbol.
            if (keyCode != 67) {
                char unicodeChar = (char) keyEvent.getUnicodeChar();
                // Only '0' to '9' pass, because ':' is the character right after '9'.
                if ('0' > unicodeChar || unicodeChar >= ':') {
                    return false;
                }
                this.keypad.onKeyPressed(String.valueOf((char) keyEvent.getUnicodeChar()));
                return true;
            }
            this.keypad.onKeyPressed("⌫");
            return true;
        }
        this.keypad.submit();
        return true;
    }
}
