package unnamed;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.LazyKt;

/** A value computed once by its initializer on first use: Kotlin's synchronized lazy. */
public final class Provider implements Lazy<Object>, Serializable {
    private final Lazy<Object> lazy;

    public Provider(Action initializer) {
        this.lazy = LazyKt.lazy(initializer);
    }

    public Object get() {
        return lazy.getValue();
    }

    @Override
    public Object getValue() {
        return lazy.getValue();
    }

    @Override
    public boolean isInitialized() {
        return lazy.isInitialized();
    }
}
