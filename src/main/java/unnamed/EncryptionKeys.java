package unnamed;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The wrapping key of the sticky config envelope (AES-256-GCM, kept in AndroidKeyStore). */
public final class EncryptionKeys {
    /** First four bytes of every sticky envelope: "NXST". */
    public static final byte[] MAGIC = {78, 88, 83, 84};

    public final SecretKey key;

    public EncryptionKeys(SecretKey key) {
        this.key = key;
    }

    /**
     * Opens the rest of a version 2 envelope: a 2-byte length, the data key sealed with the
     * wrapping key (12-byte IV, then 32 key bytes and a 16-byte tag), a 12-byte nonce, and the
     * record sealed with the data key. A malformed envelope gives null; a failed tag check throws.
     */
    public byte[] decryptEnvelope(ByteBuffer buffer) throws Exception {
        if (buffer.remaining() < 2) {
            return null;
        }
        int wrappedLength = buffer.getShort() & 0xffff;
        if (wrappedLength != 60 || buffer.remaining() < wrappedLength + 12 + 16) {
            return null;
        }
        byte[] wrapped = new byte[wrappedLength];
        buffer.get(wrapped);
        Cipher unwrap = Cipher.getInstance("AES/GCM/NoPadding");
        unwrap.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, wrapped, 0, 12));
        byte[] dataKey = unwrap.doFinal(wrapped, 12, wrapped.length - 12);
        byte[] nonce = new byte[12];
        buffer.get(nonce);
        byte[] ciphertext = new byte[buffer.remaining()];
        buffer.get(ciphertext);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(dataKey, "AES"), new GCMParameterSpec(128, nonce));
            return cipher.doFinal(ciphertext);
        } finally {
            Arrays.fill(dataKey, (byte) 0);
        }
    }
}
