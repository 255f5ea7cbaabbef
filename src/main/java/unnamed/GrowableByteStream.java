package unnamed;

import java.io.ByteArrayOutputStream;

/** A byte stream whose backing buffer can be read without copying; only size() bytes are content. */
public final class GrowableByteStream extends ByteArrayOutputStream {
    public GrowableByteStream(int size) {
        super(size);
    }

    public byte[] buffer() {
        return this.buf;
    }
}
