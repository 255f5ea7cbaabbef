package unnamed;

/** A model carrying one flag fixed at creation. */
public final class FlagModel extends ModelBase {
    public final boolean flag;

    public FlagModel(boolean flag) {
        this.flag = flag;
    }
}
