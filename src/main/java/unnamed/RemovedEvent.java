/*
 * Value holding a removal reason, printed as Removed[reason].
 */
package unnamed;

public final class RemovedEvent {
    public final RemovalReason reason;

    public RemovedEvent(RemovalReason reason) {
        this.reason = reason;
    }

    @Override
    public final String toString() {
        return "Removed[" + this.reason + "]";
    }
}
