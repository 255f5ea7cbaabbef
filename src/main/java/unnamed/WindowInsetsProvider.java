/*
 * Reads the current window insets from the context's WindowManager and wraps them as
 * WindowInsetsCompat without a view; getCurrentWindowMetrics needs API 30 or later.
 */
package unnamed;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsProvider {
    public static final WindowInsetsProvider INSTANCE = new WindowInsetsProvider();

    public final WindowInsetsCompat getWindowInsetsCompat(Context context) {
        WindowInsets windowInsets = context
                .getSystemService(WindowManager.class)
                .getCurrentWindowMetrics().getWindowInsets();
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null);
    }
}
