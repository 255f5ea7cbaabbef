package unnamed;

import android.content.Context;
import android.view.LayoutInflater;

/** A CursorAdapter whose rows are inflated from layout resources and show a flag image. */
public abstract class ResourceCursorAdapter extends CursorAdapter {
    public final LayoutInflater mInflater;
    public final int mLayout;
    public final int mDropDownLayout;
    public final int mImageResource;

    public ResourceCursorAdapter(Context context, int layout, int imageResource) {
        this.mInflater = LayoutInflater.from(context);
        this.mLayout = layout;
        this.mDropDownLayout = layout;
        this.mImageResource = imageResource;
    }
}
