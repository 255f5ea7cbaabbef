package unnamed;

/** Retained VPN error records of one GroupKey: how many, first and last time, and the last record number. */
public final class ErrorGroup {
    public final GroupKey key;
    public final boolean critical;
    public final long firstSeenMillis;
    public long lastSeenMillis;
    public int lastRecord;
    public int count = 1;
    public boolean clockRegressed;

    public ErrorGroup(GroupKey key, Boolean critical, long firstSeenMillis, long lastSeenMillis, int lastRecord) {
        this.key = key;
        this.critical = critical;
        this.firstSeenMillis = firstSeenMillis;
        this.lastSeenMillis = lastSeenMillis;
        this.lastRecord = lastRecord;
    }
}
