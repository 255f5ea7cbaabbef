/*
 * Encodes and decodes Flutter method calls and reply envelopes by layering call framing on
 * StandardMessageCodec. The encoders write into a byte stream and copy it into a direct buffer.
 * The decoders read values in the same order they were written and reject any input with bytes
 * left over.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Flutter's standard method codec on the standard message encoding: a call is its method name and
 * arguments; a reply envelope is 0 and the result, or 1 and code, message, details.
 */
public final class DefaultCallCodec implements ChannelCodec {
    /**
     * Shared instance built on a default StandardMessageCodec.
     */
    public static final DefaultCallCodec INSTANCE = new DefaultCallCodec(new StandardMessageCodec());

    /** An error envelope decoded from a reply. */
    public static final class ReplyError extends RuntimeException {
        /**
         * The error code, which decodeValue ensures is a string; the message is passed to the
         * RuntimeException.
         */
        public final String code;
        /**
         * Arbitrary decoded details, which may be null.
         */
        public final Object details;

        public ReplyError(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    public final StandardMessageCodec messageCodec;

    public DefaultCallCodec(StandardMessageCodec messageCodec) {
        this.messageCodec = messageCodec;
    }

    // Like every codec here, the buffer is left positioned at the end of what was written.
    private static ByteBuffer toBuffer(ByteArrayOutputStream stream) {
        // The buffer is sized exactly to the stream, so put fills it completely.
        ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
        buffer.put(stream.toByteArray());
        return buffer;
    }

    @Override
    public ByteBuffer serializeValue(Object value) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Flag 0 marks a success envelope; decodeValue reads it back as a result.
        stream.write(0);
        messageCodec.writeValue(stream, value);
        return toBuffer(stream);
    }

    @Override
    public ByteBuffer encodeRequest(CodecPayload call) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // A call has no flag byte: only the method name and then the arguments, which is the order
        // decodeRequest reads them in.
        messageCodec.writeValue(stream, call.method);
        messageCodec.writeValue(stream, call.arguments);
        return toBuffer(stream);
    }

    @Override
    public ByteBuffer encodeError(String code, String message) {
        return encodeErrorWithDetails(code, message, null);
    }

    @Override
    public ByteBuffer encodeErrorWithDetails(String code, String message, Object details) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Flag 1 marks an error envelope with three values: code, message and details.
        stream.write(1);
        messageCodec.writeValue(stream, code);
        messageCodec.writeValue(stream, message);
        if (details instanceof Throwable) {
            // A Throwable travels as its stack trace text.
            StringWriter trace = new StringWriter();
            ((Throwable) details).printStackTrace(new PrintWriter(trace));
            messageCodec.writeValue(stream, trace.toString());
        } else {
            messageCodec.writeValue(stream, details);
        }
        return toBuffer(stream);
    }

    @Override
    public CodecPayload decodeRequest(ByteBuffer message) {
        // Sets the caller's buffer to little-endian before reading; this changes the passed
        // buffer's order for later readers too.
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object method = messageCodec.readValue(message);
        Object arguments = messageCodec.readValue(message);
        // A non-string method name or any trailing byte rejects the call; for example, a stream
        // holding a third value after the arguments fails.
        if (method instanceof String && !message.hasRemaining()) {
            return new CodecPayload((String) method, arguments);
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    @Override
    public Object decodeValue(ByteBuffer envelope) {
        envelope.order(ByteOrder.LITTLE_ENDIAN);
        byte flag = envelope.get();
        // A success result is returned only if the result consumed the whole buffer.
        if (flag == 0) {
            Object result = messageCodec.readValue(envelope);
            if (!envelope.hasRemaining()) {
                return result;
            }
        } else if (flag == 1) {
            Object code = messageCodec.readValue(envelope);
            Object message = messageCodec.readValue(envelope);
            Object details = messageCodec.readValue(envelope);
            // The code must be a string, the message may be null, and the details may be any
            // value; a valid error envelope is thrown as ReplyError rather than returned.
            if (code instanceof String && (message == null || message instanceof String) && !envelope.hasRemaining()) {
                throw new ReplyError((String) code, (String) message, details);
            }
        }
        // Reached for any flag other than 0 or 1, such as 2, or for trailing bytes or a bad code
        // or message type.
        throw new IllegalArgumentException("Envelope corrupted");
    }
}
