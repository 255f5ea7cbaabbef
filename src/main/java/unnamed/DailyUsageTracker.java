/*
 * Accumulates per-day usage totals from cumulative counter samples. Each record call turns a
 * sample into deltas against the previous sample of the same generation, adds them to the bucket
 * for the local day of nowMs, then prunes buckets outside a window around that day.
 * lastGeneration, lastSample and lastBlocked carry the baseline from one call to the next, so
 * samples must be recorded in the order they were taken for the deltas to mean anything.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

public final class DailyUsageTracker {

    /** Accepted route name: 1..64 chars of `[A-Za-z0-9._-]`. */
    public static final Regex NAME_PATTERN =
            new Regex("^[A-Za-z0-9._-]{1,64}$");

    /**
     * Buckets keyed by day number in the tracker's time zone; insertion ordered.
     */
    public final LinkedHashMap<Long, DailyBucket> buckets;
    public final TimeZone timeZone;
    /**
     * Generation of the last sample; a different generation discards both baselines.
     */
    public Long lastGeneration;
    public CoreStats lastSample;
    /**
     * Last non-null blocked counts, which can be older than lastSample when calls in between
     * passed null.
     */
    public BlockedCounts lastBlocked;

    public DailyUsageTracker(TimeZone timeZone, List<DailyBucket> existing) {
        super();
        this.timeZone = timeZone;
        // Capacity is derived from the size of the initial list and never set below 16.
        int n = JsonUtils.mapCapacity(ListUtils.sizeOrDefault(existing));
        if (n < 16) {
            n = 16;
        }
        Map map = new LinkedHashMap(n);
        // If two buckets share a day, the later one replaces the earlier but keeps the earlier
        // one's position in the map.
        for (Object element : existing) {
            Long key = Long.valueOf(((DailyBucket) element).day);
            map.put(key, element);
        }
        this.buckets = new LinkedHashMap<>(map);
    }

    /**
     * Null now gives 0. A missing baseline, or a counter that went backwards, counts as a reset
     * and returns now itself. Otherwise the difference is returned: now 150 with previous 100
     * gives 50, and now 30 with previous 100 gives 30.
     */
    public static final long deltaOrZero(Long now, Long previous) {
        if (now == null) {
            return 0L;
        }
        return (previous == null || now.longValue() < previous.longValue())
                ? now.longValue()
                : now.longValue() - previous.longValue();
    }

    public final void record(
            long generation,
            CoreStats sample,
            String route,
            long nowMs,
            BlockedCounts blocked) {
        long protectedMs = sample.protectedMillis;
        long received = sample.receivedBytes;
        long tx = sample.sentBytes;
        CoreStats previous = this.lastSample;
        // A delta is taken only against a sample with the same generation. Otherwise the raw
        // counters are added.
        boolean sameGeneration = this.lastGeneration != null && this.lastGeneration.longValue() == generation;
        if (!sameGeneration) {
            previous = null;
        }
        BlockedCounts previousBlocked = this.lastBlocked;
        // The blocked baseline is checked separately because lastBlocked is not replaced when
        // blocked is null.
        if (this.lastGeneration == null || this.lastGeneration.longValue() != generation) {
            previousBlocked = null;
        }
        // The baselines are replaced only after previous and previousBlocked were captured above.
        this.lastGeneration = Long.valueOf(generation);
        this.lastSample = sample;
        // Null blocked counts keep the previous ones for the next call.
        if (blocked != null) {
            this.lastBlocked = blocked;
        }
        long blockedUdpDelta = deltaOrZero(
                blocked != null ? Long.valueOf(blocked.udp) : null,
                previousBlocked != null ? Long.valueOf(previousBlocked.udp) : null);
        long blockedIpv6Delta = deltaOrZero(
                blocked != null ? Long.valueOf(blocked.ipv6) : null,
                previousBlocked != null ? Long.valueOf(previousBlocked.ipv6) : null);
        if (previous != null) {
            // A counter that went backwards keeps its raw value instead of a delta.
            Long deltaProtected = Long.valueOf(protectedMs - previous.protectedMillis);
            if (deltaProtected.longValue() < 0) {
                deltaProtected = null;
            }
            if (deltaProtected != null) {
                protectedMs = deltaProtected.longValue();
            }
            // Example: previous sent 1_000 and now 1_500 adds 500; now 200 adds 200 raw.
            Long deltaTx = Long.valueOf(tx - previous.sentBytes);
            if (deltaTx.longValue() < 0) {
                deltaTx = null;
            }
            if (deltaTx != null) {
                tx = deltaTx.longValue();
            }
            Long deltaReceived = Long.valueOf(received - previous.receivedBytes);
            if (deltaReceived.longValue() < 0) {
                deltaReceived = null;
            }
            if (deltaReceived != null) {
                received = deltaReceived.longValue();
            }
        }
        long dayMs = 86_400_000L;
        // floorDiv rounds down before epoch: nowMs 0 with offset -3_600_000 gives -1, with
        // +3_600_000 gives 0.
        long dayKey = Math.floorDiv(nowMs + this.timeZone.getOffset(nowMs), dayMs);
        Long dayKeyBoxed = Long.valueOf(dayKey);
        DailyBucket bucket = this.buckets.get(dayKeyBoxed);
        // A day seen for the first time starts from an all-zero bucket with no routes.
        if (bucket == null) {
            bucket = new DailyBucket(dayKey, 0L, 0L, 0L, CollectionsKt.emptyList(), 0L, 0L);
        }
        List routes = bucket.routes;
        // Names that fail NAME_PATTERN after StringUtils.trim are dropped, but the other totals
        // for this call are still added.
        String routeName = StringUtils.trim(route).toString();
        if (!NAME_PATTERN.matches(routeName)) {
            routeName = null;
        }
        // Each call adds at most 900_000 to protectedMs. tx and received are only floored at 0.
        long protectedTotal = bucket.protectedMsTotal + kotlin.ranges.RangesKt.coerceIn(protectedMs, 0L, 900_000L);
        long txTotal = bucket.txTotal + (tx < 0 ? 0L : tx);
        long receivedTotal = bucket.receivedBytesTotal + (received < 0 ? 0L : received);
        // At most 12 distinct route names are kept per day.
        List nextRoutes = (routeName != null && !routes.contains(routeName) && routes.size() < 12)
                ? ListUtils.appendCopy(routes, routeName)
                : routes;
        // Blocked deltas are floored at 0, like the byte totals.
        long udpTotal = bucket.blockedUdpTotal + (blockedUdpDelta < 0 ? 0L : blockedUdpDelta);
        long ipv6Total = bucket.blockedIpv6Total + (blockedIpv6Delta < 0 ? 0L : blockedIpv6Delta);
        long bucketDay = bucket.day;
        // A new immutable bucket replaces the old one under the same key, so the key keeps its
        // position in the map.
        this.buckets.put(dayKeyBoxed, new DailyBucket(bucketDay, protectedTotal, txTotal, receivedTotal, nextRoutes, udpTotal, ipv6Total));
        // Keep only the last 35 days and the next day.
        Iterator<Long> it = this.buckets.keySet().iterator();
        while (it.hasNext()) {
            long k = it.next();
            // Example: with dayKey 100, keys 66 through 101 stay, while 65 and 102 are removed.
            if (k > dayKey - 35L && k <= dayKey + 1L) {
                continue;
            }
            it.remove();
        }
    }

}
