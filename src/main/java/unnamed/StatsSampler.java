package unnamed;

/**
 * Turns successive counters of one health loop into speeds. sample holds the previous counters,
 * firstAt and lastAt the elapsedRealtime of the first and previous samples (-1 before any).
 */
public final class StatsSampler {
    public CoreStats sample;
    public long firstAt = -1L;
    public long lastAt = -1L;

    /**
     * Speeds are the counter increase over the time since the previous sample; the first sample,
     * a counter that went back (a new owner) or no elapsed time give 0.
     */
    public TrafficStats sample(CoreStats stats, StatusSnapshot snapshot, String route, SampleContext context, long sampledAt) {
        CoreStats previous = sample;
        long elapsed = lastAt < 0 ? 0L : sampledAt - lastAt;
        long downloaded = 0L;
        long uploaded = 0L;
        if (previous != null && elapsed > 0 && stats.receivedBytes >= previous.receivedBytes
                && stats.sentBytes >= previous.sentBytes) {
            downloaded = (stats.receivedBytes - previous.receivedBytes) * 1000L / elapsed;
            uploaded = (stats.sentBytes - previous.sentBytes) * 1000L / elapsed;
        }
        if (firstAt < 0) {
            firstAt = sampledAt;
        }
        sample = stats;
        lastAt = sampledAt;
        return new TrafficStats(snapshot, route, stats, context, downloaded, uploaded, sampledAt);
    }
}
