package unnamed;

/** Keys of the creation extras a model factory gets. */
public final class ModelKeys {
    /** The key the model is stored under in its registry. */
    public static final Object MODEL_KEY = new Object();

    private ModelKeys() {
    }
}
