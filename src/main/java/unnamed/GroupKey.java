/*
 * Value key for grouping retained VPN errors. Two keys are equal only when generation, build,
 * process start and detail all match, and a null build or process start equals only null.
 */
package unnamed;

import java.util.Objects;

/** What a retained VPN error is grouped by: generation, build, process start and the payload text. */
public final class GroupKey {
    public final long generation;
    public final Integer build;
    public final Long processStart;
    public final String detail;

    public GroupKey(long generation, Integer build, Long processStart, String detail) {
        this.generation = generation;
        this.build = build;
        this.processStart = processStart;
        this.detail = detail;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof GroupKey)) return false;
        GroupKey other = (GroupKey) obj;
        // detail is dereferenced directly, so it must be non-null, while hashCode covers the same
        // four fields so equal keys hash alike.
        return generation == other.generation && Objects.equals(build, other.build)
                && Objects.equals(processStart, other.processStart) && detail.equals(other.detail);
    }

    @Override
    public int hashCode() {
        return Objects.hash(generation, build, processStart, detail);
    }
}
