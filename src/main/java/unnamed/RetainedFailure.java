/*
 * Value marker carrying a generation number, exposed boxed through StartingMarker.getGeneration.
 * Two markers are equal exactly when their generations match, and hashCode uses Long.hashCode of
 * that same long.
 */
package unnamed;

public final class RetainedFailure implements StartingMarker {
    public final long generation;

    public RetainedFailure(long generation) {
        this.generation = generation;
    }

    @Override
    public final Long getGeneration() {
        // A new box may be returned on each call, so callers should compare results with equals
        // rather than ==.
        return Long.valueOf(this.generation);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RetainedFailure)) return false;
        return this.generation == ((RetainedFailure) other).generation;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.generation);
    }

    @Override
    public final String toString() {
        return "RetainedFailure(generation=" + this.generation + ")";
    }
}
