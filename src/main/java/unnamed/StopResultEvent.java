package unnamed;

/**
 * Journal event: the native result of a stop whose cleanup was not confirmed. It is a core result,
 * so it goes under the core-result source rust-health; rust-stop carries only the shortfalls.
 */
public final class StopResultEvent {
    public final ErrorCode status;

    public StopResultEvent(ErrorCode status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "rust-health code=" + status.name();
    }
}
