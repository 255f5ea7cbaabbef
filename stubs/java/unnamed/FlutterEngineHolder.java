/*
 * Stand-in for the Flutter engine (io.flutter.embedding.engine.FlutterEngine; the engine is not
 * served), under the name the tree gives it. It completes the Flutter loader's start, then wires
 * the engine bridge (the FlutterJNI stand-in, started with the loader's switches), the renderer,
 * the messenger that routes channel messages to their handlers, the two platform views
 * controllers and the plugin registry. No Dart code runs: the launcher plays the Dart side.
 */
package unnamed;

import android.content.Context;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public final class FlutterEngineHolder {
    public final FlutterJNI flutterJni;
    public final FlutterRenderer renderer;
    public final EngineMessenger messenger;
    public final PlatformViewsCoordinator platformViews;
    public final SurfaceViewsCoordinator textures;
    public final PlatformViewHost platformViewHost;
    public final EnginePluginRegistry plugins;

    public FlutterEngineHolder(Context context) {
        FlutterLoaderState loader = (FlutterLoaderState) EventChannelHost.injector().loader;
        loader.ensureInitialized(context);
        loader.start(context, new String[0]);
        flutterJni = new FlutterJNI(loader.engineArgs);
        renderer = new FlutterRenderer(flutterJni);
        messenger = new EngineMessenger(flutterJni);
        platformViews = new PlatformViewsCoordinator();
        platformViews.flutterJni = flutterJni;
        textures = new SurfaceViewsCoordinator();
        platformViewHost = new PlatformViewHost();
        platformViewHost.first = platformViews;
        platformViewHost.second = textures;
        plugins = new EnginePluginRegistry(context.getApplicationContext(), this, new RegistryOptions(false));
    }

    /** Detaches the messenger: Dart's later messages get empty replies. */
    public void destroy() {
        flutterJni.setPlatformMessageHandler(null);
    }
}
