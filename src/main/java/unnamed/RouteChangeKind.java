package unnamed;

/** What a route publication changed. */
public enum RouteChangeKind {
    NONE,
    NETWORK_IDENTITY
}
