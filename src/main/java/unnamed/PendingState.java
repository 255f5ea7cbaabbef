package unnamed;

/** A job state that is not final yet (kotlinx's Incomplete): active or not, with its handler list. */
public interface PendingState {
    boolean isActive();

    Object getList();
}
