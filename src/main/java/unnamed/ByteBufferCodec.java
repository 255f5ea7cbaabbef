package unnamed;

import java.nio.ByteBuffer;

/** Encodes values to message bytes and back (Flutter's MessageCodec). */
public interface ByteBufferCodec {
    Object decode(ByteBuffer message);

    ByteBuffer encode(Object value);
}
