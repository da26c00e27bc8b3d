/*
 * Receives a barcode scan result for the config screen and, when a code was read, runs TaskRunner
 * mode 0 on its text, with ConfigCallback mode 1 to handle the outcome.
 */
package app.solralor.ui;

import androidx.activity.result.ActivityResultCallback;
import com.journeyapps.barcodescanner.ScanIntentResult;
import mx.com.nornelia.solralor.ConfigActivity;

public final class ConfigSelectHandler implements ActivityResultCallback<ScanIntentResult> {
    public final ConfigActivity activity;

    public ConfigSelectHandler(ConfigActivity activity) {
        this.activity = activity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(ScanIntentResult value) {
        String text = value.getContents();
        // Null contents mean no code was read, so nothing runs.
        if (text != null) {
            activity.runTask(new TaskRunner(0, text), new ConfigCallback(activity, 1));
        }
    }
}
