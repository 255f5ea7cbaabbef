/*
 * Encodes values to bytes and decodes bytes back with the inherited Pigeon readValue and
 * writeValue, through one shared instance.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ListMessageCodec extends io.flutter.plugins.sharedpreferences.MessagesAsyncPigeonCodec {
    public static final ListMessageCodec instance = new ListMessageCodec();

    public final List decodeList(byte[] bArr) {
        bArr.getClass();
        Object o = readValue(ByteBuffer.wrap(bArr));
        // A null decoded value fails here, and a non-List value fails at the cast.
        o.getClass();
        return (List) o;
    }

    public final byte[] encodeMessage(Object obj) {
        // Null input gives null rather than an empty array.
        if (obj != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            writeValue(byteArrayOutputStream, obj);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArray.getClass();
            return byteArray;
        }
        return null;
    }
}
