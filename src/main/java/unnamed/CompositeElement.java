package unnamed;

/**
 * An element found under a polymorphic context key (Kotlin's AbstractCoroutineContextKey):
 * ValueMapper kind 3 is that key's safe cast from Element.
 */
public interface CompositeElement extends Element {
}
