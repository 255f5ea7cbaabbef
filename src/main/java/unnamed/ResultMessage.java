package unnamed;

/**
 * A status code with its message, as handed to a request's callback.
 */
public final class ResultMessage {
    public final int status;
    public final String message;

    public ResultMessage(int status, String message) {
        this.status = status;
        this.message = message;
    }
}
