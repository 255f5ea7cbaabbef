package unnamed;

/** Creates the model for a model class. */
public interface Factory {
    ModelBase create(Class modelClass);
}
