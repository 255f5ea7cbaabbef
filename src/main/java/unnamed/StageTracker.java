package unnamed;

/**
 * The stage the current start reached (current, read and written under this object's monitor).
 * Stages only move forward, and only for the session the tracker was begun for; FAILED ends a
 * start.
 */
public final class StageTracker {
    public OperationSnapshot current;

    /** kind and flag only tell this tracker apart from others of its class. */
    public StageTracker(int kind, boolean flag) {
    }

    public synchronized void begin(OwnerToken session) {
        current = new OperationSnapshot(session, StartStage.ADMITTED);
    }

    /** True when the session's start moved on to next, false when stale or not forward. */
    public synchronized boolean advance(OwnerToken session, StartStage next) {
        OperationSnapshot snapshot = current;
        if (snapshot == null || !snapshot.session.equals(session) || next.ordinal() <= snapshot.stage.ordinal()) {
            return false;
        }
        current = new OperationSnapshot(session, next);
        return true;
    }
}
