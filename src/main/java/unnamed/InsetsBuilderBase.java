package unnamed;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

/**
 * A WindowInsetsCompat builder (AndroidX's WindowInsetsCompat.BuilderImpl): the insets set per
 * type, shown and ignoring visibility. applyInsets hands them to the concrete builder; none are
 * set through this class, so there is nothing to hand on until a subclass sets some.
 */
public abstract class InsetsBuilderBase {
    public Insets[] insets;
    public Insets[] insetsIgnoringVisibility;

    public void applyInsets() {
    }

    public abstract WindowInsetsCompat build();
}
