package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

/** The frame a texture-layer platform view is drawn in (Flutter's PlatformViewWrapper). */
public final class ViewWrapper extends FrameLayout {
    public ViewWrapper(Context context) {
        super(context);
    }
}
