package unnamed;

/** One handed-off start: the config, its route, the policy bytes, the route index and the request. */
public final class ConfigHandoffEntry {
    public final byte[] config;
    public final String route;
    public final byte[] policy;
    public final int routeIndex;
    public final ReplyTarget request;

    public ConfigHandoffEntry(byte[] config, String route, byte[] policy, int routeIndex, ReplyTarget request) {
        this.config = config;
        this.route = route;
        this.policy = policy;
        this.routeIndex = routeIndex;
        this.request = request;
    }
}
