/*
 * Forwards content change callbacks to its ChangeSource owner, but only while the owner has a
 * pending change. Self notifications are delivered as well, so changes the app makes itself also
 * reach the owner.
 */
package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

public final class ContentChangeObserver extends ContentObserver {
    public final ChangeSource owner;

    public ContentChangeObserver(ChangeSource owner, Handler handler) {
        super(handler);
        this.owner = owner;
    }

    @Override
    public final boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        ChangeSource owner = this.owner;
        // With no pending change on the owner, the callback is dropped and notifyChanged is not
        // called.
        if (owner.pendingChange == null) {
            return;
        }
        owner.notifyChanged();
    }
}
