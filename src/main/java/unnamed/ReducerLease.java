package unnamed;

/** Permission to hand one route to the queue's sink; close it when done. */
public final class ReducerLease {
    public final ReducerQueue queue;
    public final Object sink;

    public ReducerLease(ReducerQueue queue, Object sink) {
        this.queue = queue;
        this.sink = sink;
    }

    public void close() {
        queue.release();
    }
}
