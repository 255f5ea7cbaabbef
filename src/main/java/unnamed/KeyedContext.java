package unnamed;

/**
 * A persistent set of elements indexed by key (the shape of a coroutine context): EmptyContext
 * holds none, an Element holds itself, CombinedContext several.
 */
public interface KeyedContext {
    Object fold(Object initialValue, BinaryFunction operation);

    Element get(ContextKey key);

    KeyedContext minusKey(ContextKey key);

    KeyedContext plus(KeyedContext context);
}
