package unnamed;

/** How long a start waits for a physical network: at most 10 s, or until one is available. */
public enum NetworkWait {
    BOUNDED,
    UNTIL_AVAILABLE
}
