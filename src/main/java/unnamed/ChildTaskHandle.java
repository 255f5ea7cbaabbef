/*
 * Declares a disposable handle that exposes a parent Job and accepts a cancellation cause from a
 * child.
 */
package unnamed;

public interface ChildTaskHandle extends kotlinx.coroutines.DisposableHandle {
    boolean childCancelled(Throwable cause);

    kotlinx.coroutines.Job getParent();
}
