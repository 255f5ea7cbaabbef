package unnamed;

/** A value computed once by its initializer on first get(), like Kotlin's synchronized lazy. */
public final class Provider {
    private Action initializer;
    private volatile Object value;
    private volatile boolean initialized;

    public Provider(Action initializer) {
        this.initializer = initializer;
    }

    public Object get() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    value = initializer.invoke();
                    initialized = true;
                    initializer = null;
                }
            }
        }
        return value;
    }
}
