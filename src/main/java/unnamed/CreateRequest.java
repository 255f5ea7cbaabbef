package unnamed;

/** A platform view creation (Flutter's PlatformViewCreationRequest): id, registered type, layout direction. */
public final class CreateRequest {
    public final int viewId;
    public final String viewType;
    public final int direction;

    public CreateRequest(int viewId, String viewType, int direction) {
        this.viewId = viewId;
        this.viewType = viewType;
        this.direction = direction;
    }
}
