package unnamed;

import java.util.Comparator;

/** Kind 7: usage days in day order, oldest first. */
public final class EntryComparator implements Comparator<DailyBucket> {
    public final byte kind;

    public EntryComparator(byte kind) {
        this.kind = kind;
    }

    @Override
    public int compare(DailyBucket a, DailyBucket b) {
        return Long.compare(a.day, b.day);
    }
}
