/*
 * Presents length bytes of a backing array, starting at offset, as a zero-based sequence, so every
 * read maps slice index i to bytes[offset + i]. byteAt checks the range itself, while unsafeByteAt
 * and copyTo leave bounds to the caller.
 */
package unnamed;

public final class ByteArraySlice extends LiteralBytes {
    public final int length;
    public final int offset;

    /**
     * Checks that offset i plus length sliceLength fits in bArr. Indices are relative to the offset from
     * then on.
     */
    public ByteArraySlice(byte[] bArr, int i, int sliceLength) {
        super(bArr);
        LiteralBytes.checkRange(i, i + sliceLength, bArr.length);
        this.offset = i;
        this.length = sliceLength;
    }

    @Override
    public final byte byteAt(int i) {
        if (i < 0 || i >= this.length) {
            if (i < 0) {
                throw new ArrayIndexOutOfBoundsException(ResultUtils.appendInt("Index < 0: ", i));
            }
            throw new ArrayIndexOutOfBoundsException(ResultUtils.formatPair(i, this.length, "Index > length: ", ", "));
        }
        return this.bytes[this.offset + i];
    }

    @Override
    public final void copyTo(byte[] bArr, int i) {
        // The second argument is a byte count, not a destination offset: bytes[offset..offset+i-1]
        // go to bArr starting at 0.
        System.arraycopy(this.bytes, this.offset, bArr, 0, i);
    }

    @Override
    public final int getOffset() {
        return this.offset;
    }

    @Override
    public final byte unsafeByteAt(int i) {
        // No range check here, so i must stay in 0..length-1.
        return this.bytes[this.offset + i];
    }

    @Override
    public final int size() {
        return this.length;
    }
}
