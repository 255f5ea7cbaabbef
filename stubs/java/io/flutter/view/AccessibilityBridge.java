/*
 * Stand-in for io.flutter.view.AccessibilityBridge (the Flutter embedding's semantics bridge, not
 * served), with the members the tree reads: whether it is released, accessible navigation, the
 * hovered node, the accessibility change listener, setting a feature flag and sending an
 * accessibility event for a virtual view.
 */
package io.flutter.view;

import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import io.flutter.embedding.engine.FlutterJNI;

import unnamed.PendingSemanticsNode;
import unnamed.ReducerHolder;

public class AccessibilityBridge {
    public final View rootView;
    public final AccessibilityManager manager;
    public final FlutterJNI jni;
    public boolean isReleased;
    public boolean accessibleNavigation;
    public PendingSemanticsNode hoveredObject;
    public ReducerHolder onAccessibilityChangeListener;
    public int flags;

    public AccessibilityBridge(View rootView, AccessibilityManager manager, FlutterJNI jni) {
        this.rootView = rootView;
        this.manager = manager;
        this.jni = jni;
    }

    // Sets or clears one accessibility feature flag and tells the engine.
    public void setAccessibilityFeature(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
        jni.setAccessibilityFeatures(flags);
    }

    public void sendAccessibilityEvent(int virtualViewId, int eventType) {
        ViewParent parent = rootView.getParent();
        if (!manager.isEnabled() || parent == null) {
            return;
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
        event.setPackageName(rootView.getContext().getPackageName());
        event.setSource(rootView, virtualViewId);
        parent.requestSendAccessibilityEvent(rootView, event);
    }
}
