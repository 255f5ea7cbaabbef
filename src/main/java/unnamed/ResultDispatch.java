package unnamed;

/** The message that hands a pending request's result to its session. */
public final class ResultDispatch {
    public final ResultHolder request;
    public final SessionChannel channel;

    public ResultDispatch(ResultHolder request, SessionChannel channel) {
        this.request = request;
        this.channel = channel;
    }
}
