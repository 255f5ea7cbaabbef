package unnamed;

/** Owns the store its models are kept in. */
public interface ModelStoreOwner {
    ModelStore getModelStore();
}
