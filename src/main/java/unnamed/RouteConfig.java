package unnamed;

/** The routes a TunnelController applies. */
public interface RouteConfig {
}
