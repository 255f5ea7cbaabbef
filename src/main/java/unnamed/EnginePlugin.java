package unnamed;

/** A plugin added to the engine (Flutter's FlutterPlugin): attached once with the engine's binding. */
public interface EnginePlugin {
    void onAttachedToEngine(PluginBinding binding);
}
