package unnamed;

/** Describes a bound property reference. */
public interface Descriptor {
}
