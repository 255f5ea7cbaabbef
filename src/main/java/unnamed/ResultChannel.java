package unnamed;

/** Where a result or an error is delivered: the callback in force when delivery runs. */
public interface ResultChannel {
    ResultCallback callback();
}
