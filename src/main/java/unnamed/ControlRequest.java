/*
 * Immutable value for one control request: a revision, a generation, a reason and an earliest time
 * in milliseconds. Equality checks the four fields in turn and stops at the first mismatch. The
 * hash chains the same fields with the multiplier 31 in the same order.
 */
package unnamed;

public final class ControlRequest {
    public final long revision;
    public final long generation;
    public final ScreenEvent reason;
    public final long notBeforeMs;

    public ControlRequest(long revision, long generation, ScreenEvent reason, long notBeforeMs) {
        this.revision = revision;
        this.generation = generation;
        this.reason = reason;
        this.notBeforeMs = notBeforeMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof ControlRequest request)) {
            return false;
        } else if (revision != request.revision) {
            return false;
        } else if (generation != request.generation) {
            return false;
        } else if (reason != request.reason) {
            return false;
        } else {
            return notBeforeMs == request.notBeforeMs;
        }
    }

    @Override
    public final int hashCode() {
        // Calls reason.hashCode(), so a request with a null reason throws NullPointerException
        // when hashed, even though equals accepts it.
        return (((((Long.hashCode(revision) * 31)
                + Long.hashCode(generation)) * 31)
                + reason.hashCode()) * 31)
                + Long.hashCode(notBeforeMs);
    }

    @Override
    public final String toString() {
        return "Request(revision=" + revision + ", generation=" + generation + ", reason=" + reason + ", notBeforeMs=" + notBeforeMs + ")";
    }
}
