package unnamed;

/** A feature call with its numeric id. */
public abstract class FeatureBase {
    public final int id;

    public FeatureBase(int id) {
        this.id = id;
    }
}
