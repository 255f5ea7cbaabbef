package unnamed;

/** Attaches a reused model's saved state to the current registry and lifecycle, once. */
public final class StateHandles {
    private StateHandles() {
    }

    public static void attach(Model model, Object registry, Object lifecycle) {
        if (model.savedStateRegistry == null) {
            model.savedStateRegistry = registry;
            model.lifecycle = lifecycle;
        }
    }
}
