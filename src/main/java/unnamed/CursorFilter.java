package unnamed;

import android.database.Cursor;
import android.widget.Filter;

/**
 * Filter of a CursorAdapter. The adapter has no query provider, so filtering keeps its current
 * cursor; results are shown by swapping the cursor in.
 */
public final class CursorFilter extends Filter {
    public CursorAdapter adapter;

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return this.adapter.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = this.adapter.mCursor;
        FilterResults results = new FilterResults();
        results.count = cursor != null ? cursor.getCount() : 0;
        results.values = cursor;
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor old = this.adapter.mCursor;
        if (results.values != null && results.values != old) {
            this.adapter.changeCursor((Cursor) results.values);
        }
    }
}
