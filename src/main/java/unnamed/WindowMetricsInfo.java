/*
 * A value pair of window bounds and compat insets, with field-wise equality, hashing and a
 * readable string form.
 */
package unnamed;

import android.graphics.Rect;

import androidx.core.view.WindowInsetsCompat;

public final class WindowMetricsInfo {
    public final Rect bounds;
    public final WindowInsetsCompat insetsCompat;

    public WindowMetricsInfo(Rect bounds, WindowInsetsCompat windowInsetsCompat) {
        this.bounds = bounds;
        this.insetsCompat = windowInsetsCompat;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact same runtime class, so a subclass instance never equals this one;
        // null is rejected because its class is taken as null.
        if (!WindowMetricsInfo.class.equals(obj != null ? obj.getClass() : null)) {
            return false;
        }
        WindowMetricsInfo windowMetricsInfo = (WindowMetricsInfo) obj;
        return SharedHelpers.bothNullOrEqual(this.bounds, windowMetricsInfo.bounds) && SharedHelpers.bothNullOrEqual(this.insetsCompat, windowMetricsInfo.insetsCompat);
    }

    @Override
    public final int hashCode() {
        // Combines as 31 times the bounds hash plus the insets hash; unlike equals, it needs both
        // fields to be non-null.
        return this.insetsCompat.hashCode() + (this.bounds.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "WindowMetrics( bounds=" + this.bounds + ", windowInsetsCompat=" + this.insetsCompat + ")";
    }
}
