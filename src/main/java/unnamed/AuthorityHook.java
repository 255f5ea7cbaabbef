package unnamed;

/** Receives what the network monitor publishes: a RouteUpdate or a changed Network. */
public interface AuthorityHook {
    void accept(Object value);
}
