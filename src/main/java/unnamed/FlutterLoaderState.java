package unnamed;

import android.content.Context;

/**
 * The process's Flutter loader (Flutter's FlutterLoader): initialization is started once and
 * completed once, with the engine switches that every engine of this process then starts with.
 */
public final class FlutterLoaderState {
    public boolean initialized;
    public String[] engineArgs = new String[0];
    private Context appContext;

    public void ensureInitialized(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    public void start(Context context, String[] args) {
        if (initialized) {
            return;
        }
        if (appContext == null) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
        engineArgs = args.clone();
        initialized = true;
    }
}
