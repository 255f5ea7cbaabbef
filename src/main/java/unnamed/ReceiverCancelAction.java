/*
 * Cancels a posted HandlerTask by removing it from the host's handler queue; a task that has
 * already run is unaffected.
 */
package unnamed;

public final class ReceiverCancelAction implements Cancellable {
    public final Host host;
    public final HandlerTask task;

    public ReceiverCancelAction(Host host, HandlerTask task) {
        this.host = host;
        this.task = task;
    }

    @Override
    public final void cancel() {
        HandlerTask task = this.task;
        host.handler.removeCallbacks(task);
    }
}
