package app.solralor.ui;

import android.view.KeyEvent;

import androidx.activity.result.ActivityResultCallback;
import com.journeyapps.barcodescanner.ScanIntentResult;
import mx.com.nornelia.solralor.ConfigActivity;

/**
 * Runs a blocking config task for a text result, and does nothing when the text is null.
 */
public final class ConfigSelectHandler implements ActivityResultCallback<ScanIntentResult> {
    public final KeyEvent.Callback callback;

    public ConfigSelectHandler(KeyEvent.Callback callback) {
        this.callback = callback;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(ScanIntentResult value) {
        String text = value.getContents();
        if (text != null) {
            // The callback given at construction must be a ConfigActivity, or this cast throws
            // ClassCastException.
            ConfigActivity activity = (ConfigActivity) this.callback;
            activity.runTask(new TaskRunner(0, text), new ConfigCallback(activity, 1));
        }
    }
}
