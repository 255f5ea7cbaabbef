package unnamed;

/** Journal event: a health tick on which the native core did not report APPLIED. */
public final class HealthFailure {
    public final ErrorCode status;

    public HealthFailure(ErrorCode status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "rust-health code=" + status.name();
    }
}
