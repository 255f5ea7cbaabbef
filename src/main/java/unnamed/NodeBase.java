package unnamed;

/** A node holding one value. */
public abstract class NodeBase {
    public final Object value;

    public NodeBase(Object value) {
        this.value = value;
    }
}
