/*
 * The two generations are captured when the task is built and compared only when it runs, so work
 * that was queued under an older gate or request is dropped instead of applied.
 */
package unnamed;

/** Runs monitor work on the handler thread if both its generations are still current. */
public final class MonitorUpdateTask implements Runnable {
    public final NetworkRouteMonitor monitor;
    public final long admissionGeneration;
    public final long monitorGeneration;
    public final Action work;

    public MonitorUpdateTask(NetworkRouteMonitor monitor, long admissionGeneration, long monitorGeneration, Action work) {
        this.monitor = monitor;
        this.admissionGeneration = admissionGeneration;
        this.monitorGeneration = monitorGeneration;
        this.work = work;
    }

    @Override
    public void run() {
        // The request is not consulted once the gate refuses the admission generation.
        if (monitor.generationGate.accepts(admissionGeneration) && monitor.activeRequest.isCurrent(monitorGeneration)) {
            work.invoke();
        }
    }
}
