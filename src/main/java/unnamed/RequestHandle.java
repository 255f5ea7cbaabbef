package unnamed;

/** A request a RequestListener is told about. */
public interface RequestHandle {
}
