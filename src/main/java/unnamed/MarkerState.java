package unnamed;

/** Outcome of ensuring the policy-update marker: created now, already there, or failed. */
public enum MarkerState {
    FRESH,
    RETAINED,
    FAILED
}
