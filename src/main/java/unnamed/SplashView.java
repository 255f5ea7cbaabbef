package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** The frame that holds Flutter's content view and, until the first frame, an overlay over it. */
public final class SplashView extends FrameLayout {
    public View content;
    public SplashOverlay overlay;

    public SplashView(Context context) {
        super(context);
    }
}
