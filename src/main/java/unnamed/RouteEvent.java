package unnamed;

/** Journal event: a route diagnostic of the native core, with its route candidate if any. */
public final class RouteEvent {
    public final DiagnosticStatus event;
    public final Integer candidate;

    public RouteEvent(DiagnosticStatus event, Integer candidate) {
        this.event = event;
        this.candidate = candidate;
    }

    @Override
    public String toString() {
        return "rust-route code=" + event.name() + (candidate != null ? " candidate=" + candidate : "");
    }
}
