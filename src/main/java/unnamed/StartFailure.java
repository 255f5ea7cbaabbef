package unnamed;

/** A start that failed before the native core took it. */
public final class StartFailure extends IllegalStateException {
    public final StartFailureReason reason;

    public StartFailure(StartFailureReason reason) {
        this(reason, null);
    }

    public StartFailure(StartFailureReason reason, Throwable cause) {
        super("native core start failed: " + reason.wireName, cause);
        this.reason = reason;
    }
}
