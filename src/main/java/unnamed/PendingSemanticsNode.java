package unnamed;

/** A semantics node the accessibility bridge keeps (here: the hovered one), by its id. */
public final class PendingSemanticsNode {
    public final int id;

    public PendingSemanticsNode(int id) {
        this.id = id;
    }
}
