package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * The usage ledger the service records into: loaded once per process from preferences and
 * flushed back by the stats sampler. Use it only while holding lock.
 */
public final class UsageLedgerLock {
    public static final Object lock = new Object();
    /** elapsedRealtime of the last flush. */
    public static long lastFlushAt;
    private static DailyUsageTracker ledger;

    private UsageLedgerLock() {
    }

    /** The ledger, read from the stored days the first time; lines that do not parse are skipped. */
    public static DailyUsageTracker load(Context context) {
        if (ledger == null) {
            ArrayList<DailyBucket> days = new ArrayList<>();
            String stored = preferences(context).getString("usage_days_v1", null);
            if (stored != null) {
                ValueMapper parser = new ValueMapper((byte) 24);
                for (String line : stored.split("\n")) {
                    Object day = line.isEmpty() ? null : parser.invoke(line);
                    if (day instanceof DailyBucket) {
                        days.add((DailyBucket) day);
                    }
                }
            }
            ledger = new DailyUsageTracker(TimeZone.getDefault(), days);
        }
        return ledger;
    }

    /** Stores every day of the ledger, one encoded line each. */
    public static void flush(Context context, DailyUsageTracker tracker, long sampledAt) {
        ValueMapper encoder = new ValueMapper((byte) 23);
        StringBuilder text = new StringBuilder();
        for (DailyBucket day : tracker.buckets.values()) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append((String) encoder.invoke(day));
        }
        preferences(context).edit().putString("usage_days_v1", text.toString()).apply();
        lastFlushAt = sampledAt;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE);
    }
}
