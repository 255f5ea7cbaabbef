/*
 * Converts between Java strings and UTF-8 bytes held in ByteBuffers, with null mapping to null in
 * both directions. The instance methods delegate to the static ones.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class Utf8ByteBufferCodec implements ByteBufferCodec {
    public static final Charset UTF8 = Charset.forName("UTF8");
    public static final Utf8ByteBufferCodec INSTANCE = new Utf8ByteBufferCodec();

    /**
     * A null buffer gives null. On the copying path the buffer's position moves to its limit. The
     * array path reads from the position and leaves it unchanged.
     */
    public static String decodeString(ByteBuffer byteBuffer) {
        if (byteBuffer == null) {
            return null;
        }
        int remaining = byteBuffer.remaining();
        byte[] bytes;
        int offset;
        if (byteBuffer.hasArray()) {
            bytes = byteBuffer.array();
            // The array path starts at arrayOffset plus position: with an offset of 4 and a
            // position of 2, the remaining bytes are read from index 6.
            offset = byteBuffer.arrayOffset() + byteBuffer.position();
        } else {
            bytes = new byte[remaining];
            // Without a backing array, the remaining bytes are first copied into a new array.
            byteBuffer.get(bytes);
            offset = 0;
        }
        return new String(bytes, offset, remaining, UTF8);
    }

    public static ByteBuffer encodeString(String str) {
        if (str == null) {
            return null;
        }
        byte[] bytes = str.getBytes(UTF8);
        // The capacity equals the encoded length: "é" gives a 2-byte direct buffer. After put, the
        // buffer's position is at its end.
        ByteBuffer byteBufferAllocateDirect = ByteBuffer.allocateDirect(bytes.length);
        byteBufferAllocateDirect.put(bytes);
        return byteBufferAllocateDirect;
    }

    @Override
    public final Object decode(ByteBuffer byteBuffer) {
        return decodeString(byteBuffer);
    }

    @Override
    public final ByteBuffer encode(Object obj) {
        return encodeString((String) obj);
    }
}
