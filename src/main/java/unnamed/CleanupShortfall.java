package unnamed;

/** A part of an owner that a stop could not confirm as released. */
public enum CleanupShortfall {
    GENERATION_MISMATCH,
    CORE_RETAINED,
    MONITOR_RETAINED,
    AUTHORITY_RETAINED
}
