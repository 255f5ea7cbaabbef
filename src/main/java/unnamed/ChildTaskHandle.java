package unnamed;

/**
 * Links a child task to its parent; also releasable.
 */
public interface ChildTaskHandle extends Releasable {
    boolean childCancelled(Throwable cause);

    ParentTask getParent();
}
