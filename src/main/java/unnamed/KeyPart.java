/*
 * Copies the array when constructed and on every toBytes call, so no caller can alter the held
 * bytes; equality and hashing compare content, not identity.
 */
package unnamed;

import java.util.Arrays;

/**
 * An immutable byte string; equal when the bytes are equal.
 */
public final class KeyPart {
    private final byte[] bytes;

    public KeyPart(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public final byte[] toBytes() {
        return bytes.clone();
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof KeyPart && Arrays.equals(bytes, ((KeyPart) other).bytes);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
