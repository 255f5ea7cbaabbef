package unnamed;

import io.flutter.view.AccessibilityBridge;

/** What the accessibility bridge asks of the platform views (Flutter's PlatformViewsAccessibilityDelegate). */
public interface PlatformAccessibility {
    void attachAccessibilityBridge(AccessibilityBridge bridge);

    void detachAccessibilityBridge();

    boolean usesVirtualDisplay(int viewId);

    void checkViewId(int viewId);
}
