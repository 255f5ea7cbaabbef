package unnamed;

/**
 * A credential operation's callback: a result or an error.
 */
public interface ResultCallback {
    void onResult(Object result);

    void onError(Object error);
}
