package unnamed;

import android.os.Handler;

/**
 * Serialises the monitor's work on its handler thread and hands out leases on the route sink
 * until it is closed.
 */
public final class ReducerQueue {
    public final Handler handler;
    public final RouteSink sink;
    private boolean closed;
    private int leases;

    public ReducerQueue(Handler handler, RouteSink sink) {
        this.handler = handler;
        this.sink = sink;
    }

    /** A lease on the sink, or null once the queue is closed. */
    public synchronized ReducerLease acquire() {
        if (closed) {
            return null;
        }
        leases++;
        return new ReducerLease(this, sink);
    }

    synchronized void release() {
        leases--;
    }

    /** Queues a task behind the work already posted; false when closed or refused. */
    public boolean dispatch(Runnable task) {
        synchronized (this) {
            if (closed) {
                return false;
            }
        }
        return handler.post(task);
    }

    public synchronized void close() {
        closed = true;
    }
}
