package app.solralor.ui;

import android.view.KeyEvent;

import callback.ResultCallback;
import mx.com.nornelia.solralor.ConfigActivity;
import result.TextResult;

/**
 * Runs a blocking config task for a text result, and does nothing when the text is null.
 */
public final class ConfigSelectHandler implements ResultCallback {
    public final KeyEvent.Callback callback;

    public ConfigSelectHandler(KeyEvent.Callback callback) {
        this.callback = callback;
    }

    @Override // callback.ResultCallback
    public final void accept(Object value) {
        int defaultFlags = ConfigActivity.defaultFlags;
        String text = ((TextResult) value).text;
        if (text != null) {
            // The callback given at construction must be a ConfigActivity, or this cast throws
            // ClassCastException.
            ConfigActivity activity = (ConfigActivity) this.callback;
            AppActivity.runBlocking(activity, new TaskRunner(0, text), new ConfigCallback(activity, 1));
        }
    }
}
