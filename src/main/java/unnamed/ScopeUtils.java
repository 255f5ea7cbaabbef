package unnamed;

import android.util.Log;

import io.flutter.plugins.sharedpreferences.SharedPreferencesApiRegistrar;
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApiRegistrar;
import io.flutter.plugins.urllauncher.UrlLauncherPlugin;

/** Registers the Flutter plugins of this app with an engine (Flutter's GeneratedPluginRegistrant). */
public final class ScopeUtils {
    private ScopeUtils() {
    }

    /** A plugin that fails to register is logged and the others still are. */
    public static void registerPlugins(FlutterEngineHolder engine) {
        EnginePlugin[] plugins = {
                new SharedPreferencesApiRegistrar(),
                new SharedPreferencesAsyncApiRegistrar(),
                new FilePickerPlugin(),
                new UrlLauncherPlugin(),
        };
        for (EnginePlugin plugin : plugins) {
            try {
                engine.plugins.addPlugin(plugin);
            } catch (RuntimeException e) {
                Log.e("GeneratedPluginRegistrant", "Error registering plugin " + plugin.getClass().getName(), e);
            }
        }
    }
}
