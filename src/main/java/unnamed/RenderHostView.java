package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

/** The view Flutter draws into (Flutter's FlutterView), with the engine attached to it. */
public final class RenderHostView extends FrameLayout {
    public FlutterEngineHolder engine;

    public RenderHostView(Context context) {
        super(context);
    }
}
