package unnamed;

import java.util.Objects;

/**
 * One stats sample of the connected owner: the counters, the status snapshot, route and sample
 * context they were taken under, and the speeds since the previous sample in bytes per second.
 */
public final class TrafficStats {
    public final StatusSnapshot snapshot;
    public final String route;
    public final CoreStats stats;
    public final SampleContext context;
    public final long downloaded;
    public final long uploaded;
    public final long sampledAt;

    public TrafficStats(StatusSnapshot snapshot, String route, CoreStats stats, SampleContext context, long downloaded,
            long uploaded, long sampledAt) {
        this.snapshot = snapshot;
        this.route = route;
        this.stats = stats;
        this.context = context;
        this.downloaded = downloaded;
        this.uploaded = uploaded;
        this.sampledAt = sampledAt;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrafficStats other && snapshot.equals(other.snapshot) && route.equals(other.route)
                && stats.equals(other.stats) && context.equals(other.context) && downloaded == other.downloaded && uploaded == other.uploaded
                && sampledAt == other.sampledAt;
    }

    @Override
    public int hashCode() {
        return Objects.hash(snapshot, route, stats, context, downloaded, uploaded, sampledAt);
    }

    @Override
    public String toString() {
        return "TrafficStats(route=" + route + ", stats=" + stats + ", downloaded=" + downloaded + ", uploaded="
                + uploaded + ", sampledAt=" + sampledAt + ")";
    }
}
