package unnamed;

/** Base of PlaceholderWrapper; it declares nothing of its own. */
public abstract class WrapperBase {
}
