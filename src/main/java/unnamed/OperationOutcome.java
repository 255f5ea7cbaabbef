package unnamed;

/**
 * Outcome of a route or policy command on the running owner: the core result and, when the
 * command was refused before reaching the core or the core named one, where it was refused.
 */
public final class OperationOutcome {
    public final ErrorCode result;
    public final ErrorDetail refusal;

    public OperationOutcome(ErrorCode result, ErrorDetail refusal) {
        this.result = result;
        this.refusal = refusal;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OperationOutcome other && result == other.result && refusal == other.refusal;
    }

    @Override
    public int hashCode() {
        return result.hashCode() * 31 + (refusal == null ? 0 : refusal.hashCode());
    }

    @Override
    public String toString() {
        return "OperationOutcome(result=" + result + ", refusal=" + refusal + ")";
    }
}
