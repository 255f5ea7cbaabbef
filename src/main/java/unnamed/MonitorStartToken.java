package unnamed;

/** Identity of one network monitor start; compared by reference. */
public final class MonitorStartToken {
}
