package unnamed;

import android.view.View;

/** Tag of a row view inflated by ResourceCursorAdapter. */
public final class ItemViewHolder {
    public final View view;

    public ItemViewHolder(View view) {
        this.view = view;
    }
}
