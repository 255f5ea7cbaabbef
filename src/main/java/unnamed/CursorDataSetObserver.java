/*
 * Observer that copies the cursor's valid or invalid state into the adapter and then notifies the
 * adapter's own observers.
 */
package unnamed;

import android.database.DataSetObserver;

/** Follows the cursor's validity into the adapter and notifies its views. */
public final class CursorDataSetObserver extends DataSetObserver {
    public final CursorAdapter adapter;

    public CursorDataSetObserver(CursorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onChanged() {
        // The flag is set before notifying, so views that query the adapter in their callbacks see
        // the new state.
        this.adapter.mDataValid = true;
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
        this.adapter.mDataValid = false;
        this.adapter.notifyDataSetInvalidated();
    }
}
