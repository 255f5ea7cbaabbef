package unnamed;

/** A model kept in a ModelStore across configuration changes. */
public abstract class ModelBase {
}
