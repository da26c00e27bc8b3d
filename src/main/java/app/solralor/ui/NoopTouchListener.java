/*
 * Returning true consumes every touch, so the view's own touch handling never runs while this
 * listener is attached.
 */
package app.solralor.ui;

import android.view.MotionEvent;
import android.view.View;

public final class NoopTouchListener implements View.OnTouchListener {
    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }
}
