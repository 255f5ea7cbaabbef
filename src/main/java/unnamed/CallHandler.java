package unnamed;

/** Handles the method calls that arrive on one method channel; answers each through result. */
public interface CallHandler {
    void onMethodCall(CodecPayload call, ReplyChannel result);
}
