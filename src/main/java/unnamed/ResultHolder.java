package unnamed;

/** A request whose outcome goes to its callback once known. */
public final class ResultHolder {
    public ResultCallback callback;
}
