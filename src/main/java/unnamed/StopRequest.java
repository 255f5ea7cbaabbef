package unnamed;

/** A request to stop the service for the start command startId, on behalf of session. */
public final class StopRequest {
    public final int startId;
    public final OwnerToken session;

    public StopRequest(int startId, OwnerToken session) {
        this.startId = startId;
        this.session = session;
    }

    @Override
    public String toString() {
        return "StopRequest(startId=" + startId + ", session=" + session + ")";
    }
}
