package unnamed;

/** A native core result that ends the operation that received it. phase may be null. */
public final class CoreException extends IllegalStateException {
    public final ErrorCode status;
    public final ErrorDetail phase;

    public CoreException(ErrorCode status, ErrorDetail phase) {
        super("native core result " + status.name() + (phase != null ? " (" + phase.label + ")" : ""));
        this.status = status;
        this.phase = phase;
    }
}
