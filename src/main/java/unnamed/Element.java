package unnamed;

/** One entry of a Context2 that is also a context holding only itself, found by its key. */
public interface Element extends Context2 {
    ContextKey getKey();

    @Override
    default Element get(ContextKey key) {
        return getKey().equals(key) ? this : null;
    }

    @Override
    default Object fold(Object initialValue, BinaryFunction operation) {
        return operation.invoke(initialValue, this);
    }

    @Override
    default Context2 minusKey(ContextKey key) {
        return getKey().equals(key) ? EmptyContext.INSTANCE : this;
    }

    @Override
    default Context2 plus(Context2 context) {
        return context == EmptyContext.INSTANCE ? this : (Context2) context.fold(this, new ContextOperation((byte) 1));
    }
}
