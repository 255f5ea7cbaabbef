package unnamed;

/** The handle a TombstoneReader of the handle form wraps; nothing in the tree builds that form. */
public interface SourceHandle {
}
