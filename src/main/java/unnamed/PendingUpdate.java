package unnamed;

/** An update whose installer session is committed: its session id and the install call still to be answered. */
public final class PendingUpdate {
    public final int sessionId;
    public final ReplyChannel reply;

    public PendingUpdate(int sessionId, ReplyChannel reply) {
        this.sessionId = sessionId;
        this.reply = reply;
    }
}
