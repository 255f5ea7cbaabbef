package unnamed;

import java.util.List;

import kotlin.enums.EnumEntriesKt;

/**
 * Admission result of a protected control catalog start. The wire code is the ordinal; the
 * channel's error mapping relies on this order.
 */
public enum StatusCode {
    ACCEPTED,
    INVALID,
    STALE_AUTHORITY,
    OCCUPIED,
    UNAVAILABLE;

    public static final List<StatusCode> entries = EnumEntriesKt.enumEntries(values());

    /** The code the native core returns for this result. */
    public final int code = ordinal();
}
