/*
 * Stand-in for the Flutter engine's renderer (io.flutter.embedding.engine.renderer.FlutterRenderer,
 * kept under its R8 name `e`; the engine is not served). No frames are drawn: it holds the engine
 * bridge and the display listeners that the embedding adds (a) and removes (c).
 */
package io.flutter.embedding.engine.renderer;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.RenderStateListener;

public class e {
    public final FlutterJNI jni;
    public final Set<RenderStateListener> listeners = new CopyOnWriteArraySet<>();

    public e(FlutterJNI jni) {
        this.jni = jni;
    }

    public void a(RenderStateListener listener) {
        listeners.add(listener);
    }

    public void c(RenderStateListener listener) {
        listeners.remove(listener);
    }
}
