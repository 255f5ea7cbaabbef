package unnamed;

import java.util.List;

import kotlin.enums.EnumEntriesKt;

/** A part of an owner that a stop could not confirm as released. */
public enum CleanupShortfall {
    GENERATION_MISMATCH,
    CORE_RETAINED,
    MONITOR_RETAINED,
    AUTHORITY_RETAINED;

    public static final List<CleanupShortfall> entries = EnumEntriesKt.enumEntries(values());
}
