/*
 * Immutable key made of a request id and a lifecycle generation. Two keys are equal only when both
 * numbers match. Equality, hash and text form all come from these two fields, so the key can be
 * used in maps and sets.
 */
package unnamed;

public final class ControlCatalogRequestKey {
    public final long requestId;
    public final long lifecycleGeneration;

    public ControlCatalogRequestKey(long requestId, long lifecycleGeneration) {
        this.requestId = requestId;
        this.lifecycleGeneration = lifecycleGeneration;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ControlCatalogRequestKey key)) {
            return false;
        }
        if (requestId != key.requestId) {
            return false;
        } else {
            return lifecycleGeneration == key.lifecycleGeneration;
        }
    }

    @Override
    public final int hashCode() {
        // Hash is 31*hash(requestId)+hash(lifecycleGeneration). For example, ids 1 and 2 give
        // 31+2=33, and swapping them gives 63, so field order matters.
        return (Long.hashCode(requestId) * 31)
                + Long.hashCode(lifecycleGeneration);
    }

    @Override
    public final String toString() {
        return "AndroidControlCatalogRequestKey(requestId=" + requestId + ", lifecycleGeneration=" + lifecycleGeneration + ")";
    }
}
