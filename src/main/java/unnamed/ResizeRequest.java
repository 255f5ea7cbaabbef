package unnamed;

/** A platform view resize in logical pixels (Flutter's PlatformViewResizeRequest). */
public final class ResizeRequest {
    public final int viewId;
    public final double width;
    public final double height;

    public ResizeRequest(int viewId, double width, double height) {
        this.viewId = viewId;
        this.width = width;
        this.height = height;
    }
}
