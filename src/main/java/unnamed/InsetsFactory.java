/*
 * A stateless singleton that turns a context's current window metrics into compatibility insets.
 */
package unnamed;

import android.content.Context;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsCompat;

/** The current window's insets (API 30 and later). */
public final class InsetsFactory {
    public static final InsetsFactory INSTANCE = new InsetsFactory();

    private InsetsFactory() {
    }

    public WindowInsetsCompat fromContext(Context context) {
        // getCurrentWindowMetrics exists only from API 30, so callers must check the level before
        // calling this.
        return WindowInsetsCompat.toWindowInsetsCompat(
                context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets());
    }
}
