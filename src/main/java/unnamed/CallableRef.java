package unnamed;

/** A callable (function or property) reference. */
public interface CallableRef {
}
