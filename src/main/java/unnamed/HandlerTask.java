package unnamed;

/** A task posted to a Host's handler. */
public interface HandlerTask extends Runnable {
}
