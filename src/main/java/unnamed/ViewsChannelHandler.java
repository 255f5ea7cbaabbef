package unnamed;

/** The platform views channel's handler: the controller its calls act on. */
public final class ViewsChannelHandler {
    public final Object controller;

    public ViewsChannelHandler(Object controller) {
        this.controller = controller;
    }
}
