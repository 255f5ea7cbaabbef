package unnamed;

import android.view.WindowInsets;

import androidx.core.view.WindowInsetsCompat;

/**
 * Builds WindowInsetsCompat from the platform WindowInsets.Builder held in impl.
 */
public class InsetsBuilderImpl extends InsetsBuilderBase {
    public final WindowInsets.Builder impl;

    public InsetsBuilderImpl() {
        this.impl = new WindowInsets.Builder();
    }

    @Override
    public WindowInsetsCompat build() {
        WindowInsetsCompat windowInsetsCompat;
        // Runs before impl.build(), so the platform insets include what applyInsets sets.
        applyInsets();
        // The served WindowInsetsCompat keeps its insets holder private: the platform insets
        // built here already carry what applyInsets set.
        windowInsetsCompat = WindowInsetsCompat.toWindowInsetsCompat(this.impl.build(), null);
        return windowInsetsCompat;
    }
}
