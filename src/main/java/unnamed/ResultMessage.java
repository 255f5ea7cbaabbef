package unnamed;

/**
 * A status with its message, as handed to a request's callback.
 */
public final class ResultMessage {
    public final StatusCode status;
    public final String message;

    public ResultMessage(StatusCode status, String message) {
        this.status = status;
        this.message = message;
    }
}
