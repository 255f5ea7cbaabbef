package unnamed;

/** Outcome of writing the sticky config for a session. */
public enum PersistResult {
    APPLIED,
    STALE,
    FAILED
}
