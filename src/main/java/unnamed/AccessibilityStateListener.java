/*
 * Responds to touch-exploration changes by updating a Flutter AccessibilityBridge and the drawing
 * flag of its host view. When exploration turns off, it clears the bridge's navigation flag and
 * any hovered node. If the bridge has a change listener, it then decides whether the listener's
 * view must draw. The bridge's fields are read and written directly, so this listener and the
 * bridge share that state.
 */
package unnamed;

import android.view.accessibility.AccessibilityManager;

import io.flutter.view.AccessibilityBridge;

public final class AccessibilityStateListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final AccessibilityManager accessibilityManager;
    public final AccessibilityBridge accessibilityBridge;

    public AccessibilityStateListener(AccessibilityBridge bridge, AccessibilityManager accessibilityManager) {
        this.accessibilityManager = accessibilityManager;
        this.accessibilityBridge = bridge;
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean touchExplorationEnabled) {
        AccessibilityBridge bridge = this.accessibilityBridge;
        // Nothing changes while bridge.isReleased is set.
        if (bridge.isReleased) {
            return;
        }
        // accessibleNavigation and hoveredObject are reset only when touch exploration turns off.
        // hoveredObject is cleared after sendAccessibilityEvent is called, so it is handled once.
        if (!touchExplorationEnabled) {
            if (bridge.accessibleNavigation) {
                bridge.accessibleNavigation = false;
                bridge.setAccessibilityFeature(1, false);
            }
            PendingSemanticsNode pendingSemanticsNode = bridge.hoveredObject;
            if (pendingSemanticsNode != null) {
                bridge.sendAccessibilityEvent(pendingSemanticsNode.id, 256);
                bridge.hoveredObject = null;
            }
        }
        // Without a change listener there is no view to update, so the method stops after the
        // bridge bookkeeping.
        ReducerHolder reducerHolder = bridge.onAccessibilityChangeListener;
        if (reducerHolder != null) {
            boolean enabled = this.accessibilityManager.isEnabled();
            // The cast assumes the listener's view is a RenderHostView and throws
            // ClassCastException for any other view.
            RenderHostView hostView = (RenderHostView) reducerHolder.view;
            boolean isSoftwareRenderingEnabled = hostView.engine.renderer.jni.getIsSoftwareRenderingEnabled();
            boolean willNotDraw = true;
            // Example: hardware rendering with accessibility off and exploration off gives
            // setWillNotDraw(true); turning either one on gives false.
            if (!isSoftwareRenderingEnabled) {
                // The view only needs to draw while accessibility or touch exploration is active
                if (enabled || touchExplorationEnabled) {
                    willNotDraw = false;
                }
                hostView.setWillNotDraw(willNotDraw);
                return;
            }
            // Under software rendering the view always draws, whatever the accessibility state.
            hostView.setWillNotDraw(false);
        }
    }
}
