package unnamed;

import android.util.SparseArray;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.editing.TextInputPlugin;
import io.flutter.view.AccessibilityBridge;

import java.util.HashMap;

/**
 * The engine's platform views controller as the plugin registry sees it: the views channel
 * handle, the attached activity (handler) and renderer (channel) while attached.
 */
public final class PlatformViewsCoordinator {
    public ChannelHandle handle;
    public Object handler;
    public Object channel;
    public ChannelHandle defaultHandle;

    public PlatformViewsCoordinator() {
    }

    /** Drops the overlay surfaces made for the attached activity; this engine makes none. */
    public void reset() {
    }

    // What PlatformViewHost's platform-view role reads (Flutter's PlatformViewsController).
    /** Where accessibility events of platform views go: the bridge while one is attached. */
    public static final class AccessibilityEvents {
        public AccessibilityBridge bridge;
    }

    /** The registered platform view factories, by view type. */
    public static final class ViewFactories {
        public final HashMap<String, Object> factories = new HashMap<>();
    }

    public final AccessibilityEvents accessibilityEvents = new AccessibilityEvents();
    public final ViewFactories registry = new ViewFactories();
    public final HashMap<Integer, VirtualDisplayHolder> virtualDisplays = new HashMap<>();
    public final SparseArray<Object> platformViews = new SparseArray<>();
    public final SparseArray<ViewWrapper> viewWrappers = new SparseArray<>();
    public final SparseArray<Object> views = new SparseArray<>();
    public final CodecPayload motionEventTracker = CodecPayload.shared != null ? CodecPayload.shared : (CodecPayload.shared = new CodecPayload((byte) 26));
    public TextInputPlugin textInputPlugin;
    public FlutterJNI flutterJni;

    public boolean usesVirtualDisplay(int viewId) {
        return virtualDisplays.containsKey(viewId);
    }

    public boolean checkViewId(int viewId) {
        return platformViews.get(viewId) != null;
    }

    public void detachAccessibilityBridge() {
        accessibilityEvents.bridge = null;
    }

    public static void validateRequest(CreateRequest request) {
        if (request.direction != 0 && request.direction != 1) {
            throw new IllegalStateException("Trying to create a view with unknown direction value: " + request.direction + "(view id: " + request.viewId + ")");
        }
    }
}
