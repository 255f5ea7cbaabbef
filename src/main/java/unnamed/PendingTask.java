package unnamed;

/** A task that carries a completed state: either an exception or a success value. */
public interface PendingTask {
    Object takeState();

    Throwable exceptionOf(Object state);

    Object successValueOf(Object state);
}
