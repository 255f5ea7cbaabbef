package unnamed;

/** Identifies the type a Producer is created for. */
public interface TypeKey {
}
