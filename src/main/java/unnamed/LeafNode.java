/*
 * A state object that is always active and never removed, and that serves as its own list; its
 * text form comes from the parent type.
 */
package unnamed;

public final class LeafNode extends RemovalReason implements PendingState {
    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final LeafNode getList() {
        return this;
    }

    @Override
    public final boolean isRemoved() {
        return false;
    }

    @Override
    public final String toString() {
        return super.toString();
    }
}
