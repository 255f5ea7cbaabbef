package unnamed;

/** A request that PlatformViewHost.tryFinish completes; code is its result code. */
public final class StepRequest {
    public final int code;

    public StepRequest(int code) {
        this.code = code;
    }
}
