package unnamed;

/** An object IdAssigner gives an id: a nonzero cachedId is its own, else one is counted for routeState. */
public final class IdKey {
    public long cachedId;
    public final RouteState routeState;

    public IdKey(RouteState routeState) {
        this.routeState = routeState;
    }
}
