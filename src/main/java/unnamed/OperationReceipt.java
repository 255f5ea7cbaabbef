/*
 * Records how one operation ended: its id, the lifecycle generation it ran under, a required
 * ErrorCode result and an optional ErrorDetail refusal. The two-argument constructor fills in
 * RUNTIME_FAILED with no refusal. Equality and hashing cover all four fields.
 */
package unnamed;

public final class OperationReceipt {
    public final ErrorDetail refusal;
    public final ErrorCode result;

    public OperationReceipt(long operationId, long lifecycleGeneration, ErrorCode result, ErrorDetail refusal) {
        // Throws NullPointerException for a null result; refusal may be null.
        result.getClass();
        this.operationId = operationId;
        this.lifecycleGeneration = lifecycleGeneration;
        this.result = result;
        this.refusal = refusal;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OperationReceipt)) {
            return false;
        }
        OperationReceipt operationReceipt = (OperationReceipt) obj;
        // result and refusal are compared by reference, so two distinct but equal refusal objects
        // make the receipts unequal.
        return this.operationId == operationReceipt.operationId && this.lifecycleGeneration == operationReceipt.lifecycleGeneration && this.result == operationReceipt.result && this.refusal == operationReceipt.refusal;
    }

    @Override
    public final int hashCode() {
        int hashCode = (this.result.hashCode() + ResultUtils.hashLong(this.lifecycleGeneration, Long.hashCode(this.operationId) * 31, 31)) * 31;
        ErrorDetail errorDetail = this.refusal;
        // A null refusal adds 0 to the hash.
        return hashCode + (errorDetail == null ? 0 : errorDetail.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder builder = ResultUtils.startBuilder("AndroidNativeCoreOperationReceipt(operationId=", this.operationId, ", lifecycleGeneration=");
        builder.append(this.lifecycleGeneration);
        builder.append(", result=");
        builder.append(this.result);
        builder.append(", refusal=");
        builder.append(this.refusal);
        builder.append(")");
        return builder.toString();
    }

    public OperationReceipt(long operationId, long lifecycleGeneration) {
        // new OperationReceipt(5, 2) therefore equals new OperationReceipt(5, 2,
        // ErrorCode.RUNTIME_FAILED, null).
        this(operationId, lifecycleGeneration, ErrorCode.RUNTIME_FAILED, null);
    }

    public final long operationId;
    public final long lifecycleGeneration;
}
