package unnamed;

/** Queue of pending actions, run on request. */
public interface PendingActionQueue {
    void runPending(boolean allowStateLoss);
}
