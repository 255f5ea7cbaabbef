package unnamed;

/**
 * Receives a result object along with its CodecPayload.
 */
public interface ResultCallback {
    void onResult(Object obj, CodecPayload codecPayload);
}
