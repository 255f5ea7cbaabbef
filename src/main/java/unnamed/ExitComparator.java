package unnamed;

import android.app.ApplicationExitInfo;

import java.util.Comparator;

/** Kind 4: process exits newest first, so the first one is the latest exit. */
public final class ExitComparator implements Comparator<ApplicationExitInfo> {
    public final byte kind;

    public ExitComparator(byte kind) {
        this.kind = kind;
    }

    @Override
    public int compare(ApplicationExitInfo a, ApplicationExitInfo b) {
        return Long.compare(b.getTimestamp(), a.getTimestamp());
    }
}
