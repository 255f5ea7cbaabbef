/*
 * Thin static wrappers over TextView's relative compound drawables, where start and end follow
 * layout direction and trade sides in right-to-left layouts.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

public abstract class TextViewDrawables {
    public static Drawable[] getCompoundDrawablesRelativeCompat(TextView view) {
        return view.getCompoundDrawablesRelative();
    }

    public static void setCompoundDrawablesRelativeWithIntrinsicBoundsCompat(TextView view, Drawable start, Drawable top, Drawable end, Drawable bottom) {
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
    }
}
