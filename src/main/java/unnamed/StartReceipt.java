/*
 * Immutable receipt that pairs a request id and lifecycle generation with a status result. Two
 * receipts are equal when both numbers match and the results are the same object, and the hash
 * code and text form are built from the same three fields.
 */
package unnamed;

public final class StartReceipt {
    public final long requestId;
    public final long lifecycleGeneration;
    public final StatusCode result;

    public StartReceipt(long requestId, long lifecycleGeneration, StatusCode result) {
        this.requestId = requestId;
        this.lifecycleGeneration = lifecycleGeneration;
        this.result = result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof StartReceipt)) {
                return false;
            }

            StartReceipt receipt = (StartReceipt)other;
            // result is compared by reference, which suits enum-like constants.
            if (this.requestId != receipt.requestId || this.lifecycleGeneration != receipt.lifecycleGeneration || this.result != receipt.result) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // Starts from requestId's hash times 31, folds in the generation through the helper, then
        // adds the result's hash.
        int hash = Long.hashCode(this.requestId) * 31;
        hash = ResultUtils.combineHash(this.lifecycleGeneration, hash, 31);
        return hash + this.result.hashCode();
    }

    @Override
    public final String toString() {
        // The text lists requestId, lifecycleGeneration and result in that order, under the
        // catalog-receipt label.
        return ResultUtils.buildPrefix("AndroidControlCatalogStartReceipt(requestId=", this.requestId, ", lifecycleGeneration=")
                .append(this.lifecycleGeneration).append(", result=").append(this.result).append(")").toString();
    }
}
