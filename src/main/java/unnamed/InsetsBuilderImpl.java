package unnamed;

import android.view.WindowInsets;

/**
 * Builds WindowInsetsCompat from the platform WindowInsets.Builder held in impl.
 */
public class InsetsBuilderImpl extends InsetsBuilderBase {
    public final WindowInsets.Builder impl;

    public InsetsBuilderImpl() {
        this.impl = InsetsApi.newBuilder();
    }

    @Override
    public WindowInsetsCompat build() {
        WindowInsetsCompat windowInsetsCompat;
        // Runs before impl.build(), so the platform insets include what applyInsets sets.
        applyInsets();
        windowInsetsCompat = WindowInsetsCompat.a(null, this.impl.build());
        InsetsHolder insetsHolder = windowInsetsCompat.a;
        // After wrapping, stable and system-window insets are set to null, and this builder's
        // insets arrays are copied onto the holder.
        insetsHolder.setStableInsets(null);
        insetsHolder.setSystemWindowInsets(null);
        insetsHolder.setInsets(this.insets);
        insetsHolder.setInsetsIgnoringVisibility(this.insetsIgnoringVisibility);
        return windowInsetsCompat;
    }
}
