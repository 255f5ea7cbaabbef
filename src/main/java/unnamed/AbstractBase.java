package unnamed;

/** Base of SimpleStore; it declares nothing of its own. */
public abstract class AbstractBase {
}
