/*
 * Backs a list or drop-down with rows of a Cursor. changeCursor is where the cursor, its "_id"
 * column index and the valid flag change together, moving any observers to the new cursor and
 * closing the old one. getView and getDropDownView move the cursor to the row and let the
 * subclass's bindView fill the view; new views are inflated through ResourceCursorAdapter's
 * fields, so a subclass of another kind fails with ClassCastException when a view must be created.
 */
package unnamed;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import st.nexoro.vpn.R;

public abstract class CursorAdapter extends BaseAdapter implements Filterable {
  public boolean mAutoRequery;
  public CursorChangeObserver mChangeObserver;
  public Cursor mCursor;
  public CursorFilter mCursorFilter;
  public boolean mDataValid;
  public CursorDataSetObserver mDataSetObserver;
  public int mRowIDColumn;

  public abstract void bindView(View paramView, Cursor paramCursor);

  public void changeCursor(Cursor paramCursor) {
    Cursor cursor = this.mCursor;
    // Passing the current cursor changes nothing and, because the local is cleared, does not close
    // it.
    if (paramCursor == cursor) {
      cursor = null;
    } else {
      if (cursor != null) {
        if (this.mChangeObserver != null)
          cursor.unregisterContentObserver(this.mChangeObserver);
        if (this.mDataSetObserver != null)
          cursor.unregisterDataSetObserver(this.mDataSetObserver);
      }
      this.mCursor = paramCursor;
      if (paramCursor != null) {
        if (this.mChangeObserver != null)
          paramCursor.registerContentObserver(this.mChangeObserver);
        if (this.mDataSetObserver != null)
          paramCursor.registerDataSetObserver(this.mDataSetObserver);
        // The cursor must have an "_id" column, since getItemId reads row ids from it;
        // getColumnIndexOrThrow throws otherwise.
        this.mRowIDColumn = paramCursor.getColumnIndexOrThrow("_id");
        this.mDataValid = true;
        notifyDataSetChanged();
      } else {
        // Without a cursor the column index is -1 and listeners are told the data is invalid.
        this.mRowIDColumn = -1;
        this.mDataValid = false;
        notifyDataSetInvalidated();
      }
    }
    // the replaced cursor is closed
    if (cursor != null)
      cursor.close();
  }

  public abstract String convertToString(Cursor paramCursor);

  @Override
  public final int getCount() {
    if (this.mDataValid && this.mCursor != null)
      return this.mCursor.getCount();
    return 0;
  }

  @Override
  public View getDropDownView(int paramInt, View paramView, ViewGroup paramViewGroup) {
    // Returns null when the data is invalid; otherwise the shared cursor is positioned on the row
    // before binding.
    if (this.mDataValid) {
      this.mCursor.moveToPosition(paramInt);
      if (paramView == null) {
        ResourceCursorAdapter resourceCursorAdapter = (ResourceCursorAdapter)this;
        paramView = resourceCursorAdapter.mInflater.inflate(resourceCursorAdapter.mDropDownLayout, paramViewGroup, false);
      }
      bindView(paramView, this.mCursor);
      return paramView;
    }
    return null;
  }

  @Override
  public final Filter getFilter() {
    if (this.mCursorFilter == null) {
      CursorFilter cursorFilter = new CursorFilter();
      cursorFilter.adapter = this;
      this.mCursorFilter = cursorFilter;
    }
    return this.mCursorFilter;
  }

  @Override
  public final Object getItem(int paramInt) {
    if (this.mDataValid && this.mCursor != null) {
      this.mCursor.moveToPosition(paramInt);
      // Returns the shared cursor moved to the row, not a snapshot, so a later move changes what
      // the caller sees.
      return this.mCursor;
    }
    return null;
  }

  @Override
  public final long getItemId(int paramInt) {
    // Yields 0 when there is no valid data or the row cannot be reached.
    if (this.mDataValid && this.mCursor != null && this.mCursor.moveToPosition(paramInt))
      return this.mCursor.getLong(this.mRowIDColumn);
    return 0L;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (this.mDataValid) {
      if (this.mCursor.moveToPosition(position)) {
        if (convertView == null) {
          ResourceCursorAdapter resourceCursorAdapter = (ResourceCursorAdapter)this;
          convertView = resourceCursorAdapter.mInflater.inflate(resourceCursorAdapter.mLayout, parent, false);
          // Only newly inflated views get the holder tag and flag image; recycled views keep what
          // was set earlier and are just rebound.
          convertView.setTag(new ItemViewHolder(convertView));
          ((ImageView)convertView.findViewById(R.id.flag)).setImageResource(resourceCursorAdapter.mImageResource);
        }
        bindView(convertView, this.mCursor);
        return convertView;
      }
      // A row the cursor cannot reach is reported as an illegal state rather than returning a
      // view.
      ThrowHelper.throwIllegalStateMessage("couldn't move cursor to position " + position);
      return null;
    }
    ThrowHelper.throwIllegalStateMessage("this should only be called when the cursor is valid");
    return null;
  }
}
