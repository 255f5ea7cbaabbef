package unnamed;

/** One entry of a KeyedContext that is also a context holding only itself, found by its key. */
public interface Element extends KeyedContext {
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
    default KeyedContext minusKey(ContextKey key) {
        return getKey().equals(key) ? EmptyContext.INSTANCE : this;
    }

    @Override
    default KeyedContext plus(KeyedContext context) {
        return context == EmptyContext.INSTANCE ? this : (KeyedContext) context.fold(this, new ContextOperation((byte) 1));
    }
}
