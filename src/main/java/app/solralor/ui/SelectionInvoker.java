/*
 * Background step that stores a chosen connection state, first disconnecting from the current
 * server when clearFirst is set. It returns that same state as its result.
 */
package app.solralor.ui;

import kotlin.jvm.functions.Function0;

import mx.com.nornelia.solralor.ConfigActivity;

public final class SelectionInvoker implements Function0 {
    public final boolean clearFirst;
    public final ConfigActivity activity;
    public final ConnectionState result;

    public SelectionInvoker(boolean clearFirst, ConfigActivity activity, ConnectionState result) {
        this.clearFirst = clearFirst;
        this.activity = activity;
        this.result = result;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        if (this.clearFirst) {
            this.activity.getSolralorApp().disconnectServer();
        }
        // If save throws, the state is not returned, but a disconnect already done stays done.
        this.activity.getSolralorApp().getConnectionStore().save(this.result);
        return this.result;
    }
}
