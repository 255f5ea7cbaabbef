package unnamed;

/** A process-wide handler of uncaught coroutine exceptions, found through ServiceRegistry. */
public interface ServiceFactory {
    void handleException(Throwable exception);
}
