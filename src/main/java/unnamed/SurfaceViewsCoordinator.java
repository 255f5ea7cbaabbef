package unnamed;

import android.util.SparseArray;
import android.view.Surface;

/** The engine's second platform views controller (surface-backed views) as the plugin registry sees it. */
public final class SurfaceViewsCoordinator {
    public ReducerHolder connection;
    public Surface output;
    public Object format;
    public Object activity;
    public Object channelHandler;

    public SurfaceViewsCoordinator() {
    }

    // What PlatformViewHost's platform-view role reads (Flutter's PlatformViewsController2).
    public final PlatformViewsCoordinator.AccessibilityEvents accessibilityEvents = new PlatformViewsCoordinator.AccessibilityEvents();
    public final SparseArray<Object> platformViews = new SparseArray<>();

    public boolean checkViewId(int viewId) {
        return platformViews.get(viewId) != null;
    }

    public void detachAccessibilityBridge() {
        accessibilityEvents.bridge = null;
    }
}
