package unnamed;

/** The reply to one method-channel call: exactly one of success, error or notImplemented. */
public interface ReplyChannel {

    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
