package unnamed;

/** Identifies one API client's connection in ConnectionManager.connections. */
public final class ClientKey {
}
