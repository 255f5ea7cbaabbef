package unnamed;

/** Receives the interface of each published route; null when the route was cleared. */
public interface RouteSink {
    void publish(String interfaceName);
}
