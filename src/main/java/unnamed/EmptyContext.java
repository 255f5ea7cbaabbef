/*
 * Empty keyed context shared through INSTANCE: it holds no elements, so get returns null, fold
 * returns the initial value unchanged, minusKey returns itself and plus returns the added context.
 * Its hash code is 0.
 */
package unnamed;

import java.io.Serializable;

public final class EmptyContext implements KeyedContext, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override
    public final Object fold(Object obj, BinaryFunction binaryFunction) {
        return obj;
    }

    @Override
    public final Element get(ContextKey contextKey) {
        // A null key is rejected with a NullPointerException before null is returned; minusKey and
        // plus check their argument the same way.
        contextKey.getClass();
        return null;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final KeyedContext minusKey(ContextKey contextKey) {
        contextKey.getClass();
        return this;
    }

    @Override
    public final KeyedContext plus(KeyedContext addedContext) {
        addedContext.getClass();
        return addedContext;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
