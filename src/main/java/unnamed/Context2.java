package unnamed;

/**
 * A persistent set of elements indexed by key (the shape of a coroutine context): EmptyContext
 * holds none, an Element holds itself, CombinedContext several.
 */
public interface Context2 {
    Object fold(Object initialValue, BinaryFunction operation);

    Element get(ContextKey key);

    Context2 minusKey(ContextKey key);

    Context2 plus(Context2 context);
}
