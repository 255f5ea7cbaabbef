/*
 * Immutable value for one day of usage totals. It compares, hashes and prints by all seven fields,
 * so two buckets with the same day and numbers are interchangeable in sets and maps.
 */
package unnamed;

import java.util.List;
import java.util.Objects;

/**
 * Usage of one day (day index in the tracker's time zone): protected milliseconds (protectedMsTotal),
 * bytes sent (txTotal) and received (receivedBytesTotal), the routes used (at most 12), and the
 * blocked UDP and IPv6 packet totals.
 */
public final class DailyBucket {
    public final long day;
    public final long protectedMsTotal;
    public final long txTotal;
    public final long receivedBytesTotal;
    public final List routes;
    public final long blockedUdpTotal;
    public final long blockedIpv6Total;

    /**
     * No limit is checked here: the cap of 12 routes and non-negative totals are left to whoever
     * builds the bucket, and the routes list is stored without copying.
     */
    public DailyBucket(long day, long protectedMsTotal, long txTotal, long receivedBytesTotal, List routes, long blockedUdpTotal,
            long blockedIpv6Total) {
        this.day = day;
        this.protectedMsTotal = protectedMsTotal;
        this.txTotal = txTotal;
        this.receivedBytesTotal = receivedBytesTotal;
        this.routes = routes;
        this.blockedUdpTotal = blockedUdpTotal;
        this.blockedIpv6Total = blockedIpv6Total;
    }

    @Override
    public boolean equals(Object o) {
        // All seven fields must match. routes is compared by List.equals, so the same routes in a
        // different order make the buckets unequal; for example, [a, b] and [b, a] are different.
        return o instanceof DailyBucket other && day == other.day && protectedMsTotal == other.protectedMsTotal && txTotal == other.txTotal
                && receivedBytesTotal == other.receivedBytesTotal && routes.equals(other.routes)
                && blockedUdpTotal == other.blockedUdpTotal && blockedIpv6Total == other.blockedIpv6Total;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal buckets always get equal
        // hash codes.
        return Objects.hash(day, protectedMsTotal, txTotal, receivedBytesTotal, routes, blockedUdpTotal, blockedIpv6Total);
    }

    @Override
    public String toString() {
        return "DailyBucket(day=" + day + ", protectedMsTotal=" + protectedMsTotal + ", txTotal=" + txTotal + ", receivedBytesTotal="
                + receivedBytesTotal + ", routes=" + routes + ", blockedUdpTotal=" + blockedUdpTotal
                + ", blockedIpv6Total=" + blockedIpv6Total + ")";
    }
}
