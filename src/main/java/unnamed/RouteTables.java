package unnamed;

import java.util.List;

import kotlin.Pair;

/**
 * Routes kept out of the tunnel on API 33+ (private, link-local and unique-local ranges, so the
 * local network stays reachable) and the tunnel's own ranges added back inside them.
 */
public final class RouteTables {
    public static final List<Pair<String, Integer>> excludedRanges = List.of(
            new Pair<>("10.0.0.0", 8),
            new Pair<>("172.16.0.0", 12),
            new Pair<>("192.168.0.0", 16),
            new Pair<>("169.254.0.0", 16),
            new Pair<>("fc00::", 7),
            new Pair<>("fe80::", 10));

    public static final List<Pair<String, Integer>> compensatingRoutes = List.of(
            new Pair<>("172.31.255.0", 30),
            new Pair<>("fd69:323a:fcd::", 126));

    private RouteTables() {
    }
}
