package unnamed;

/** The Flutter fragment (Flutter's FlutterFragment); its delegate owns the engine. */
public class FlutterFragmentRef extends FragmentItem {
    public final Delegate delegate = new Delegate();

    /**
     * Flutter's FlutterActivityAndFragmentDelegate: on attach it builds an engine (none comes from
     * the host here), attaches it to the activity and lets the host configure it; on detach the
     * host cleans it up and the engine it built is destroyed.
     */
    public static final class Delegate {
        public boolean engineFromHost;
        public FlutterEngineHolder engine;

        public void attach(HostActivity host) {
            if (engine == null) {
                engine = new FlutterEngineHolder(host);
                engineFromHost = false;
            }
            engine.plugins.attachToActivity(host, host.lifecycleRegistry);
            host.configureEngine(engine);
        }

        public void detach(HostActivity host) {
            FlutterEngineHolder current = engine;
            if (current == null) {
                return;
            }
            host.cleanUpEngine(current);
            current.plugins.detachFromActivity();
            if (!engineFromHost) {
                current.destroy();
                engine = null;
            }
        }
    }
}
