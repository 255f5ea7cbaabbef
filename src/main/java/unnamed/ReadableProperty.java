package unnamed;

/** A property reference whose value can be read. */
public interface ReadableProperty {
    CallableRef getReflected2();
}
