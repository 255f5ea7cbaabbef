package unnamed;

/**
 * Mutable state guarded by its own monitor: the last value delivered and when (elapsedRealtime),
 * or the set of known networks and the generation they belong to.
 */
public final class InterfaceState {
    public Object last;
    public long lastTime;
    public Object networks;
    public long generation;
}
