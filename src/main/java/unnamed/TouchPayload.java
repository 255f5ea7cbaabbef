/*
 * Immutable carrier of one platform-view touch: each constructor argument is stored unchanged in
 * the final field of the same name, in the same order as the arguments.
 */
package unnamed;

/** A touch for a platform view, as Dart sends it (Flutter's PlatformViewTouch). */
public final class TouchPayload {
    public final int viewId;
    public final long downTime;
    public final long eventTime;
    public final int action;
    public final int pointerCount;
    /**
     * Pointer properties and coordinates are kept as untyped objects in the form they arrived in;
     * nothing here converts or checks them.
     */
    public final Object rawPointerProperties;
    public final Object rawPointerCoords;
    public final int metaState;
    public final int buttonState;
    public final float xPrecision;
    public final float yPrecision;
    public final int deviceId;
    public final int edgeFlags;
    public final int source;
    public final int flags;
    /**
     * A long, the same type as the TouchIds counter that numbers tracked motion events.
     */
    public final long motionEventId;

    public TouchPayload(int viewId, long downTime, long eventTime, int action, int pointerCount, Object rawPointerProperties,
            Object rawPointerCoords, int metaState, int buttonState, float xPrecision, float yPrecision, int deviceId,
            int edgeFlags, int source, int flags, long motionEventId) {
        this.viewId = viewId;
        this.downTime = downTime;
        this.eventTime = eventTime;
        this.action = action;
        this.pointerCount = pointerCount;
        this.rawPointerProperties = rawPointerProperties;
        this.rawPointerCoords = rawPointerCoords;
        this.metaState = metaState;
        this.buttonState = buttonState;
        this.xPrecision = xPrecision;
        this.yPrecision = yPrecision;
        this.deviceId = deviceId;
        this.edgeFlags = edgeFlags;
        this.source = source;
        this.flags = flags;
        this.motionEventId = motionEventId;
    }
}
