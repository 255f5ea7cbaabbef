package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

/**
 * Keeps per-day usage totals keyed by day index in the given time zone.
 */
public final class DailyUsageTracker {

    /** Accepted package name: 1..64 chars of `[A-Za-z0-9._-]`. */
    public static final Regex NAME_PATTERN =
            new Regex("^[A-Za-z0-9._-]{1,64}$");

    public final LinkedHashMap<Long, DailyBucket> buckets;
    public final TimeZone timeZone;
    public Long lastTimestamp;
    public CoreStats lastSample;
    public BlockedCounts lastRange;

    public DailyUsageTracker(TimeZone timeZone, List<DailyBucket> existing) {
        super();
        this.timeZone = timeZone;
        // Capacity is at least 16. Existing buckets with the same day keep only the last one.
        int n = JsonUtils.mapCapacity(ListUtils.sizeOrDefault(existing));
        if (n < 16) {
            n = 16;
        }
        Map map = new LinkedHashMap(n);
        for (Object element : existing) {
            Long key = Long.valueOf(((DailyBucket) element).day);
            map.put(key, element);
        }
        this.buckets = new LinkedHashMap<>(map);
    }

    /**
     * A null now gives 0. With no previous value, or a counter that went back, now is taken whole:
     * now 50, previous 80 gives 50; now 80, previous 50 gives 30.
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
            long timestampMs,
            CoreStats sample,
            String foreground,
            long dayStartMs,
            BlockedCounts range) {
        long rx = sample.protectedMillis;
        long apps = sample.receivedBytes;
        long tx = sample.sentBytes;
        CoreStats previous = this.lastSample;
        // A delta is taken only against a sample with the same timestamp. Otherwise the raw
        // counters are added.
        boolean sameRange = this.lastTimestamp != null && this.lastTimestamp.longValue() == timestampMs;
        if (!sameRange) {
            previous = null;
        }
        BlockedCounts previousRange = this.lastRange;
        if (this.lastTimestamp == null || this.lastTimestamp.longValue() != timestampMs) {
            previousRange = null;
        }
        this.lastTimestamp = Long.valueOf(timestampMs);
        this.lastSample = sample;
        // A null range keeps the previous range for the next call.
        if (range != null) {
            this.lastRange = range;
        }
        long totalForegroundDelta = deltaOrZero(
                range != null ? Long.valueOf(range.udp) : null,
                previousRange != null ? Long.valueOf(previousRange.udp) : null);
        long activeForegroundDelta = deltaOrZero(
                range != null ? Long.valueOf(range.ipv6) : null,
                previousRange != null ? Long.valueOf(previousRange.ipv6) : null);
        if (previous != null) {
            // A counter that went backwards keeps its raw value instead of a delta.
            Long deltaRx = Long.valueOf(rx - previous.protectedMillis);
            if (deltaRx.longValue() < 0) {
                deltaRx = null;
            }
            if (deltaRx != null) {
                rx = deltaRx.longValue();
            }
            Long deltaTx = Long.valueOf(tx - previous.sentBytes);
            if (deltaTx.longValue() < 0) {
                deltaTx = null;
            }
            if (deltaTx != null) {
                tx = deltaTx.longValue();
            }
            Long deltaApps = Long.valueOf(apps - previous.receivedBytes);
            if (deltaApps.longValue() < 0) {
                deltaApps = null;
            }
            if (deltaApps != null) {
                apps = deltaApps.longValue();
            }
        }
        long dayMs = 86_400_000L;
        // floorDiv rounds down before epoch: dayStartMs 0 with offset -3_600_000 gives -1, with
        // +3_600_000 gives 0.
        long dayKey = Math.floorDiv(dayStartMs + this.timeZone.getOffset(dayStartMs), dayMs);
        Long dayKeyBoxed = Long.valueOf(dayKey);
        DailyBucket bucket = this.buckets.get(dayKeyBoxed);
        if (bucket == null) {
            bucket = new DailyBucket(dayKey, 0L, 0L, 0L, CollectionsKt.emptyList(), 0L, 0L);
        }
        List packages = bucket.packages;
        String packageName = StringUtils.trim(foreground).toString();
        if (!NAME_PATTERN.matches(packageName)) {
            packageName = null;
        }
        // Each call adds at most 900_000 to rx. tx and apps are only floored at 0.
        long rxTotal = bucket.rxTotal + kotlin.ranges.RangesKt.coerceIn(rx, 0L, 900_000L);
        long txTotal = bucket.txTotal + (tx < 0 ? 0L : tx);
        long appCountTotal = bucket.appCountTotal + (apps < 0 ? 0L : apps);
        // At most 12 distinct package names are kept per day.
        List nextPackages = (packageName != null && !packages.contains(packageName) && packages.size() < 12)
                ? ListUtils.appendCopy(packages, packageName)
                : packages;
        long fgTotal = bucket.foregroundTotal + (totalForegroundDelta < 0 ? 0L : totalForegroundDelta);
        long activeFgTotal = bucket.activeForegroundTotal + (activeForegroundDelta < 0 ? 0L : activeForegroundDelta);
        long bucketDay = bucket.day;
        // Buckets are replaced, never changed in place.
        this.buckets.put(dayKeyBoxed, new DailyBucket(bucketDay, rxTotal, txTotal, appCountTotal, nextPackages, fgTotal, activeFgTotal));
        // Keep only the last 35 days and the next day.
        Iterator<Long> it = this.buckets.keySet().iterator();
        while (it.hasNext()) {
            long k = it.next();
            // Keys in (dayKey-35, dayKey+1] survive, so dayKey 100 keeps 66 through 101.
            if (k > dayKey - 35L && k <= dayKey + 1L) {
                continue;
            }
            it.remove();
        }
    }

}
