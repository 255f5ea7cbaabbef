package unnamed;

/** Answers a request through sink, a callback taking the reply. */
public interface RequestHandler {
    void handle(Object request, RouteHook sink);
}
