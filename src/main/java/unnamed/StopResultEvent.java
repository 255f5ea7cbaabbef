package unnamed;

/** Journal event: the native result of a stop whose cleanup was not confirmed. */
public final class StopResultEvent {
    public final ErrorCode status;

    public StopResultEvent(ErrorCode status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "rust-stop code=" + status.name();
    }
}
