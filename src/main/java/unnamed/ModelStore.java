package unnamed;

/** Keeps the models of one owner. */
public final class ModelStore {
}
