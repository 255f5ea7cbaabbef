package unnamed;

/** A model factory with saved state (AndroidX's SavedStateViewModelFactory): its registry and lifecycle. */
public abstract class StateAwareFactory implements ModelFactory {
    public final Object registry;
    public final Object lifecycle;

    protected StateAwareFactory(Object registry, Object lifecycle) {
        this.registry = registry;
        this.lifecycle = lifecycle;
    }
}
