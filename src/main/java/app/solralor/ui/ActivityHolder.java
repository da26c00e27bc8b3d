/*
 * Holds a MainActivity reference and exposes it as an ActivityListener, adding no method of its
 * own.
 */
package app.solralor.ui;

import listeners.ActivityListener;
import mx.com.nornelia.solralor.MainActivity;

public final class ActivityHolder implements ActivityListener {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
