package unnamed;

/** Outcome of publishing a route to the platform. */
public enum PublishResult {
    APPLIED_ONLINE,
    APPLIED_OFFLINE,
    UNCHANGED,
    CONFLICT,
    PLATFORM_FAILED
}
