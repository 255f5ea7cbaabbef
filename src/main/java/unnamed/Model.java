package unnamed;

/**
 * A retained model (AndroidX's ViewModel). clear() runs when its store replaces or drops it; the
 * saved-state registry and lifecycle are set once StateHandles attaches it.
 */
public abstract class Model {
    public Object savedStateRegistry;
    public Object lifecycle;

    public void clear() {
    }
}
