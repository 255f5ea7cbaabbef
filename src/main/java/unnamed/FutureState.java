package unnamed;

/** A future's result, listener list and waiter list, updated with compare-and-set helpers. */
public abstract class FutureState {
    public volatile Object value;
    public volatile ListenerNode listeners;
    public volatile WaiterNode waiters;
}
