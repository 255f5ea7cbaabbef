package unnamed;

/** A value posted from any thread and set later on the main thread; NOT_SET while none is pending. */
public abstract class PendingValueHolder {
    public static final Object NOT_SET = new Object();
    public final Object lock = new Object();
    public volatile Object pendingValue = NOT_SET;

    public abstract void setValue(Object value);
}
