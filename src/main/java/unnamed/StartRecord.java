package unnamed;

import java.util.Arrays;

/**
 * A tunnel start as handed to the native core and kept in the sticky store: config bytes, the
 * route (profile id), policy bytes and the route index.
 */
public final class StartRecord {
    public final byte[] config;
    public final String route;
    public final byte[] policy;
    public final int routeIndex;

    public StartRecord(byte[] config, String route, byte[] policy, int routeIndex) {
        this.config = config;
        this.route = route;
        this.policy = policy;
        this.routeIndex = routeIndex;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StartRecord other && Arrays.equals(config, other.config) && route.equals(other.route)
                && Arrays.equals(policy, other.policy) && routeIndex == other.routeIndex;
    }

    @Override
    public int hashCode() {
        return ((Arrays.hashCode(config) * 31 + route.hashCode()) * 31 + Arrays.hashCode(policy)) * 31 + routeIndex;
    }

    @Override
    public String toString() {
        return "StartRecord(route=" + route + ", routeIndex=" + routeIndex + ", config=" + config.length
                + " bytes, policy=" + policy.length + " bytes)";
    }
}
