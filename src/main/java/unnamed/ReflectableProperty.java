package unnamed;

/** A property reference that can stand for its reflected form. */
public interface ReflectableProperty extends ReflectedReference {
}
