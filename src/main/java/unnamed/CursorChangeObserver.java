/*
 * Observer that keeps a CursorAdapter's data current by requerying its cursor on content changes,
 * and records whether the requery succeeded.
 */
package unnamed;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/** Requeries the adapter's cursor when its content changes, if the adapter asks for that. */
public final class CursorChangeObserver extends ContentObserver {
    public final CursorAdapter adapter;

    public CursorChangeObserver(CursorAdapter adapter) {
        // Binding to the main looper delivers onChange on the main thread, where the adapter and
        // its views are used.
        super(new Handler(Looper.getMainLooper()));
        this.adapter = adapter;
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Returning true means changes caused by this observer's own notifications still trigger a
        // requery.
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        CursorAdapter adapter = this.adapter;
        if (adapter.mAutoRequery && adapter.mCursor != null && !adapter.mCursor.isClosed()) {
            // A false result from requery marks the adapter's data invalid.
            adapter.mDataValid = adapter.mCursor.requery();
        }
    }
}
