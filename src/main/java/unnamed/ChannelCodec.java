/*
 * Contract for a message codec that turns values, method requests and error replies into
 * ByteBuffers, and decodes requests and values back from them.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface ChannelCodec {
    public abstract ByteBuffer serializeValue(Object value);

    public abstract ByteBuffer encodeRequest(CodecPayload method);

    public abstract ByteBuffer encodeError(String jsErrorExceptionId, String escapedJsErrorDetails);

    public abstract ByteBuffer encodeErrorWithDetails(String code, String message, Object details);

    public abstract CodecPayload decodeRequest(ByteBuffer message);

    public abstract Object decodeValue(ByteBuffer buffer);
}
