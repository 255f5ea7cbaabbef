package unnamed;

/** A node of a linked list; it counts as removed once its next link is a RemovedEvent. */
public class RemovalReason {
    public volatile Object next = this;

    public boolean isRemoved() {
        return this.next instanceof RemovedEvent;
    }
}
