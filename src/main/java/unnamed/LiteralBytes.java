package unnamed;

/** An immutable byte string over a whole array; ByteArraySlice narrows it to a range. */
public class LiteralBytes {
    public final byte[] bytes;

    public LiteralBytes(byte[] bytes) {
        bytes.getClass();
        this.bytes = bytes;
    }

    /** Checks 0 <= start <= end <= size and gives the length end - start. */
    public static int checkRange(int start, int end, int size) {
        int length = end - start;
        if ((start | end | length | (size - end)) < 0) {
            if (start < 0) {
                throw new IndexOutOfBoundsException("Beginning index: " + start + " < 0");
            }
            if (end < start) {
                throw new IndexOutOfBoundsException("Beginning index larger than ending index: " + start + ", " + end);
            }
            throw new IndexOutOfBoundsException("End index: " + end + " >= " + size);
        }
        return length;
    }

    public byte byteAt(int index) {
        return this.bytes[index];
    }

    public byte unsafeByteAt(int index) {
        return this.bytes[index];
    }

    public int size() {
        return this.bytes.length;
    }

    public int getOffset() {
        return 0;
    }

    /** Copies the first count bytes into target from index 0. */
    public void copyTo(byte[] target, int count) {
        System.arraycopy(this.bytes, 0, target, 0, count);
    }
}
