package unnamed;

import java.util.List;
import java.util.Objects;

/**
 * Usage of one day (day index in the tracker's time zone): protected milliseconds (rxTotal),
 * bytes sent (txTotal) and received (appCountTotal), the routes used (at most 12), and the
 * blocked UDP and IPv6 packet totals.
 */
public final class DailyBucket {
    public final long day;
    public final long rxTotal;
    public final long txTotal;
    public final long appCountTotal;
    public final List packages;
    public final long foregroundTotal;
    public final long activeForegroundTotal;

    public DailyBucket(long day, long rxTotal, long txTotal, long appCountTotal, List packages, long foregroundTotal,
            long activeForegroundTotal) {
        this.day = day;
        this.rxTotal = rxTotal;
        this.txTotal = txTotal;
        this.appCountTotal = appCountTotal;
        this.packages = packages;
        this.foregroundTotal = foregroundTotal;
        this.activeForegroundTotal = activeForegroundTotal;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DailyBucket other && day == other.day && rxTotal == other.rxTotal && txTotal == other.txTotal
                && appCountTotal == other.appCountTotal && packages.equals(other.packages)
                && foregroundTotal == other.foregroundTotal && activeForegroundTotal == other.activeForegroundTotal;
    }

    @Override
    public int hashCode() {
        return Objects.hash(day, rxTotal, txTotal, appCountTotal, packages, foregroundTotal, activeForegroundTotal);
    }

    @Override
    public String toString() {
        return "DailyBucket(day=" + day + ", rxTotal=" + rxTotal + ", txTotal=" + txTotal + ", appCountTotal="
                + appCountTotal + ", packages=" + packages + ", foregroundTotal=" + foregroundTotal
                + ", activeForegroundTotal=" + activeForegroundTotal + ")";
    }
}
