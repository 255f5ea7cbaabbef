package unnamed;

/** Closes the monitor's queue, detaches it from the holder and runs the stop's completion. */
public final class ReducerStopTask implements Runnable {
    public final ReducerHolder holder;
    public final Action done;
    public final ReducerQueue queue;
    public final byte kind;

    public ReducerStopTask(ReducerHolder holder, Action done, ReducerQueue queue, byte kind) {
        this.holder = holder;
        this.done = done;
        this.queue = queue;
        this.kind = kind;
    }

    @Override
    public void run() {
        queue.close();
        synchronized (holder) {
            if (holder.queue == queue) {
                holder.queue = null;
            }
        }
        done.invoke();
    }
}
