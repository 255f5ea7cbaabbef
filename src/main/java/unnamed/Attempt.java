/*
 * Pairs a ControlRequest with the OperationReceipt still pending for it, as an immutable value
 * whose equality and hash cover both fields.
 */
package unnamed;

public final class Attempt {
    public final ControlRequest request;
    public final OperationReceipt pending;

    public Attempt(ControlRequest request, OperationReceipt operationReceipt) {
        this.request = request;
        this.pending = operationReceipt;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Attempt)) {
            return false;
        }
        Attempt attempt = (Attempt) obj;
        // Both fields go through SharedHelpers.bothNullOrEqual, so two attempts with equal
        // requests and null receipts are equal.
        if (SharedHelpers.bothNullOrEqual(this.request, attempt.request)) {
            return SharedHelpers.bothNullOrEqual(this.pending, attempt.pending);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier combination of the two fields; a null pending receipt adds 0.
        int hashCode = this.request.hashCode() * 31;
        OperationReceipt operationReceipt = this.pending;
        return hashCode + (operationReceipt == null ? 0 : operationReceipt.hashCode());
    }

    @Override
    public final String toString() {
        return "Attempt(request=" + this.request + ", pending=" + this.pending + ")";
    }
}
