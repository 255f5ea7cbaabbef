package unnamed;

/** Holds work until something is attached, then flushes it there. */
public abstract class DeferredBinder {
    public Object attached;

    public abstract void flush();
}
