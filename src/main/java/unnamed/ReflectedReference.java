package unnamed;

/** The reflected form of a property reference. */
public interface ReflectedReference extends CallableRef {
}
