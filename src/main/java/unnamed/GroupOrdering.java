package unnamed;

import java.util.Comparator;

/** Order of the retained VPN error summary (kind 6): critical groups first, then the most recently recorded. */
public final class GroupOrdering implements Comparator<ErrorGroup> {
    public final byte kind;

    public GroupOrdering(byte kind) {
        this.kind = kind;
    }

    @Override
    public int compare(ErrorGroup a, ErrorGroup b) {
        if (a.critical != b.critical) {
            return a.critical ? -1 : 1;
        }
        return Integer.compare(b.lastRecord, a.lastRecord);
    }
}
