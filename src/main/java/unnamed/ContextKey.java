package unnamed;

/** Key of a KeyedContext element. */
public interface ContextKey {
}
