/*
 * Stand-in for the Flutter engine's renderer (io.flutter.embedding.engine.renderer.FlutterRenderer;
 * the engine is not served). No frames are drawn: it holds the engine bridge and the display
 * listeners that the embedding adds and removes.
 */
package io.flutter.embedding.engine.renderer;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.RenderStateListener;

public class FlutterRenderer {
    public final FlutterJNI jni;
    public final Set<RenderStateListener> listeners = new CopyOnWriteArraySet<>();

    public FlutterRenderer(FlutterJNI jni) {
        this.jni = jni;
    }

    public void addIsDisplayingFlutterUiListener(RenderStateListener listener) {
        listeners.add(listener);
    }

    public void removeIsDisplayingFlutterUiListener(RenderStateListener listener) {
        listeners.remove(listener);
    }
}
