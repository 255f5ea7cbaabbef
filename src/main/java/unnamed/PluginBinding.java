/*
 * Carries the application context, engine holder and binary messenger handed to a plugin when it
 * is attached. Each getter returns the instance given to the constructor, without checks.
 */
package unnamed;

import android.content.Context;

/** What a plugin gets when it is attached to the engine (Flutter's FlutterPluginBinding). */
public final class PluginBinding {
    private final Context applicationContext;
    private final FlutterEngineHolder engine;
    private final Messenger messenger;

    public PluginBinding(Context applicationContext, FlutterEngineHolder engine, Messenger messenger) {
        this.applicationContext = applicationContext;
        this.engine = engine;
        this.messenger = messenger;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public FlutterEngineHolder getFlutterEngine() {
        return engine;
    }

    public Messenger getBinaryMessenger() {
        return messenger;
    }
}
