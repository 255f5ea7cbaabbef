package unnamed;

/** Outcome of a sticky restore request. */
public enum RestoreAdmission {
    ADMITTED,
    REJECTED,
    DEFERRED
}
