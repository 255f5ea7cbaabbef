/*
 * A factory whose create ignores the requested class and picks the model by the kind byte: 0 gives
 * FlagModel(true), and any other value gives DefaultModel.
 */
package unnamed;

public final class FactoryByKind implements Factory {
    public final byte kind;

    public FactoryByKind(byte kind) {
        this.kind = kind;
    }

    @Override
    public final ModelBase create(Class cls) {
        switch (this.kind) {
            case 0:
                return new FlagModel(true);
            default:
                return new DefaultModel();
        }
    }
}
