/*
 * Runs in one of two forms chosen by constructor. The File form persists one start record:
 * saveTunnel serializes it, seals it in a version-2 envelope and writes it via writeAtomically;
 * loadTunnel opens the envelope, parses and validates the record, and deletes a tunnel file that
 * is oversized or fails to open, parse or validate. The Map form keeps a key-value map whose
 * setValue pushes changes to registered state cells. Calling a method of one form on an instance
 * built by the other throws ClassCastException at its first cast.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.ResultUtils.Result;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.internal.NullSurrogateKt;

public final class TunnelStore {
    /**
     * Fields are typed loosely because the two constructors store different kinds of values in
     * them; each use casts to the type its constructor stored.
     */
    public final Serializable directory;
    public final Serializable keyProvider;
    public final Serializable tunnelFile;
    public final Serializable pendingFile;
    public final Object staleFiles;

    public TunnelStore(File directory) {
        this.directory = directory;
        // Built with wrapLazy; saveTunnel and loadTunnel cast it to Provider and treat null from
        // get as no key available.
        this.keyProvider = ParcelWriter.wrapLazy(new PlatformTask((byte) 9));
        this.tunnelFile = new File(directory, "tunnel.enc");
        // While this marker exists, loadTunnel returns null without reading the tunnel file; a
        // successful saveTunnel removes it.
        this.pendingFile = new File(directory, "policy-update.pending");
        // Removed on every load and save, and by deleteStaleFiles.
        this.staleFiles = ListUtils.listOf(new File[]{new File(directory, "sing-box.json"), new File(directory, "xray.json"), new File(directory, "fallback.json"), new File(directory, "libbox-identity")});
    }

    /**
     * Writes to name.tmp beside the target, syncs, closes, then renames it over file; any
     * exception or a false rename gives false instead of throwing.
     */
    public static boolean writeAtomically(File file, byte[] data) {
        File tempFile = new File(file.getParentFile(), file.getName() + ".tmp");
        Object result;
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            try {
                fileOutputStream.write(data);
                // sync forces the bytes to the device before the rename exposes them under the
                // final name.
                fileOutputStream.getFD().sync();
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable rethrown) {
                    // closeSuppressed closes the stream with th as the primary failure, then th is
                    // rethrown and the outer catch turns it into false.
                    ParcelWriter.closeSuppressed(fileOutputStream, th);
                    throw rethrown;
                }
            }
            fileOutputStream.close();
            result = Result.constructor_impl(Boolean.valueOf(tempFile.renameTo(file)));
        } catch (Throwable writeFailure) {
            result = ResultUtils.toFailure(writeFailure);
        }
        if (Result.isFailure_impl(result)) {
            // Failures collapse to false, so callers cannot tell a write error from a rename that
            // returned false.
            result = false;
        }
        return ((Boolean) result).booleanValue();
    }

    /**
     * Deletes the tunnel file, the pending marker and the stale files in that order, then the
     * directory; returns false only when an existing listed file could not be deleted.
     */
    public final boolean deleteStaleFiles() {
        boolean allDeleted = true;
        ArrayList files = ListUtils.combine(ListUtils.listOf(new File[]{(File) this.tunnelFile, (File) this.pendingFile}), (List) this.staleFiles);
        // stops at the first file that cannot be deleted
        for (Object entry : files) {
            File file = (File) entry;
            if (file.exists() && !file.delete()) {
                allDeleted = false;
                break;
            }
        }
        ((File) this.directory).delete();
        return allDeleted;
    }

    public final StartRecord loadTunnel() {
        // Stale files are removed on each load whether or not a record is found.
        for (File file : (List<File>) this.staleFiles) {
            if (file.exists()) {
                file.delete();
            }
        }
        // A pending marker gives null and leaves the tunnel file in place.
        boolean pending = ((File) this.pendingFile).exists();
        StartRecord record = null;
        if (!pending) {
            File tunnel = (File) this.tunnelFile;
            if (tunnel.isFile() && tunnel.length() != 0L) {
                // 33893541 is the plaintext cap checked below, 33892517, plus 1024 bytes; larger
                // files are deleted unread.
                if (tunnel.length() > 33893541L) {
                    tunnel.delete();
                    return null;
                }
                EncryptionKeys encryptionKeys = (EncryptionKeys) ((Provider) this.keyProvider).get();
                // Without a key, null is returned and the file is kept.
                if (encryptionKeys != null) {
                    Object readResult;
                    try {
                        readResult = Result.constructor_impl(SharedHelpers.readBytes(tunnel));
                    } catch (Throwable e) {
                        readResult = ResultUtils.toFailure(e);
                    }
                    byte[] envelope = (byte[]) (Result.isFailure_impl(readResult) ? null : readResult);
                    // A failed read also keeps the file; only an envelope that was read can lead
                    // to deletion below.
                    if (envelope != null) {
                        // envelope: magic, version byte, then the version-specific sealed data
                        byte[] plaintext;
                        decrypt: {
                            Object decryptResult;
                            try {
                                byte[] magic = EncryptionKeys.MAGIC;
                                // 33 bytes is the smallest version-1 envelope: 4 magic, 1 version,
                                // 12 nonce and a 16-byte GCM tag.
                                if (envelope.length < 33) {
                                    plaintext = null;
                                    break decrypt;
                                }
                                ByteBuffer buffer = ByteBuffer.wrap(envelope);
                                byte[] header = new byte[4];
                                buffer.get(header);
                                if (!Arrays.equals(header, magic)) {
                                    plaintext = null;
                                    break decrypt;
                                }
                                byte version = buffer.get();
                                byte[] decrypted;
                                if (version == 1) {
                                    // Version 1 is sealed directly with the wrapping key: a
                                    // 12-byte nonce, then ciphertext with its 128-bit tag, at
                                    // least 28 bytes together.
                                    if (buffer.remaining() >= 28) {
                                        byte[] nonce = new byte[12];
                                        buffer.get(nonce);
                                        byte[] ciphertext = new byte[buffer.remaining()];
                                        buffer.get(ciphertext);
                                        SecretKey key = encryptionKeys.key;
                                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                                        // Mode 2 is Cipher.DECRYPT_MODE; doFinal throws when the
                                        // tag does not verify, and the catch turns that into a
                                        // null plaintext.
                                        cipher.init(2, key, new GCMParameterSpec(128, nonce));
                                        decrypted = cipher.doFinal(ciphertext);
                                    } else {
                                        decrypted = null;
                                    }
                                } else if (version == 2) {
                                    // Version 2, the form saveTunnel writes, is opened by
                                    // EncryptionKeys from the bytes after the version byte.
                                    decrypted = encryptionKeys.decryptEnvelope(buffer);
                                } else {
                                    // Unknown versions yield null, which leads to deleting the
                                    // file.
                                    decrypted = null;
                                }
                                decryptResult = Result.constructor_impl(decrypted);
                            } catch (Throwable e) {
                                decryptResult = ResultUtils.toFailure(e);
                            }
                            plaintext = (byte[]) (Result.isFailure_impl(decryptResult) ? null : decryptResult);
                        }
                        // 33892517 is the largest record the parser can accept: 1 tag byte,
                        // 4+337940 identity, 4+128 label, 4 start id and 4+33554432 payload; the
                        // tag 4 matches the first byte saveTunnel writes.
                        if (plaintext != null && plaintext.length != 0 && plaintext.length <= 33892517 && plaintext[0] == 4) {
                            ByteBuffer recordBuffer = ByteBuffer.wrap(plaintext);
                            ((Buffer) recordBuffer).position(1);
                            // Mirrors saveTunnel, which writes each field as putInt(length) then
                            // its bytes; a null field, fewer than 4 bytes for the start id, or
                            // bytes left after the payload reject the record.
                            byte[] identity = ParcelWriter.readLengthPrefixed(recordBuffer, 337940);
                            if (identity != null) {
                                byte[] labelBytes = ParcelWriter.readLengthPrefixed(recordBuffer, 128);
                                if (labelBytes != null && recordBuffer.remaining() >= 4) {
                                    int startId = recordBuffer.getInt();
                                    byte[] payload = ParcelWriter.readLengthPrefixed(recordBuffer, 33554432);
                                    if (payload != null && !recordBuffer.hasRemaining()) {
                                        Charset charset = StandardCharsets.UTF_8;
                                        String label = new String(labelBytes, charset);
                                        StartRecord candidate = new StartRecord(identity, label, payload, startId);
                                        // The parsed record must also pass the ConfigValidator
                                        // check that saveTunnel applies.
                                        if (ConfigValidator.isValid(candidate)) {
                                            record = candidate;
                                        }
                                    }
                                }
                            }
                        }
                        if (record == null) {
                            // An envelope that was read but could not be opened, parsed or
                            // validated is deleted so it is not tried again.
                            tunnel.delete();
                        }
                    }
                }
            }
        }
        return record;
    }

    /**
     * Map form only: stores value under key, then pushes it to any state cell registered for key
     * in the tunnelFile and pendingFile maps; the map entry keeps a raw null while cells receive
     * NullSurrogateKt.NULL.
     */
    public final void setValue(Object value, String key) {
        Object nullMarker = NullSurrogateKt.NULL;
        key.getClass();
        ((LinkedHashMap) this.directory).put(key, value);
        MutableStateFlow observableStateCell = (MutableStateFlow) ((LinkedHashMap) this.tunnelFile).get(key);
        if (observableStateCell != null) {
            if (value == null) {
                // Once replaced here, value stays the marker for the second cell as well.
                value = nullMarker;
            }
            observableStateCell.setValue(value);
        }
        MutableStateFlow pendingFileCell = (MutableStateFlow) ((LinkedHashMap) this.pendingFile).get(key);
        if (pendingFileCell != null) {
            if (value == null) {
                value = nullMarker;
            }
            pendingFileCell.setValue(value);
        }
    }

    /**
     * Returns true only when the sealed envelope was written and no pending marker remains; an
     * invalid record, a missing key or a failed seal is reported through ThrowHelper first.
     */
    public final boolean saveTunnel(StartRecord startRecord) {
        File tunnel = (File) this.tunnelFile;
        File dir = (File) this.directory;
        if (!ConfigValidator.isValid(startRecord)) {
            // false is returned only if the ThrowHelper call returns.
            ThrowHelper.throwIllegalArgumentMessage("invalid sticky Rust config");
            return false;
        }
        EncryptionKeys encryptionKeys = (EncryptionKeys) ((Provider) this.keyProvider).get();
        if (encryptionKeys == null) {
            ThrowHelper.throwIllegalStateMessage("sticky wrapping key is unavailable");
            return false;
        }
        // mkdirs runs only when the directory is missing; its failure returns false.
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        byte[] payload = startRecord.policy;
        byte[] identity = startRecord.config;
        if (!ConfigValidator.isValid(startRecord)) {
            ThrowHelper.throwIllegalArgumentMessage("invalid sticky Rust config");
            return false;
        }
        Charset charset = StandardCharsets.UTF_8;
        byte[] bytes = startRecord.route.getBytes(charset);
        bytes.getClass();
        // Fixed overhead is 1 tag byte plus three 4-byte lengths and the 4-byte routeIndex, split
        // as 9 and 8; identity 10, label 3 and payload 100 bytes give 130.
        ByteBuffer allocate = ByteBuffer.allocate(identity.length + 9 + bytes.length + 8 + payload.length);
        allocate.put((byte) 4);
        allocate.putInt(identity.length);
        allocate.put(identity);
        allocate.putInt(bytes.length);
        allocate.put(bytes);
        allocate.putInt(startRecord.routeIndex);
        allocate.putInt(payload.length);
        allocate.put(payload);
        byte[] plaintext = allocate.array();
        plaintext.getClass();
        Object sealResult;
        try {
            // a random data key, itself sealed with the wrapping key
            byte[] dataKey = new byte[32];
            new SecureRandom().nextBytes(dataKey);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 1 is Cipher.ENCRYPT_MODE; with no parameter spec the cipher chooses the IV,
            // read back next.
            cipher.init(1, encryptionKeys.key);
            byte[] iv = cipher.getIV();
            // The wrapped key is the 12-byte IV followed by the sealed data key; any other IV
            // length leaves sealResult null and the save fails.
            byte[] wrappedKey = (iv != null && iv.length == 12) ? ByteArrays.concat(iv, cipher.doFinal(dataKey)) : null;
            if (wrappedKey == null) {
                sealResult = null;
            } else {
                byte[] nonce = new byte[12];
                // A fresh random 12-byte nonce for the data cipher, paired with a data key that is
                // itself new for each save.
                new SecureRandom().nextBytes(nonce);
                Cipher dataCipher = Cipher.getInstance("AES/GCM/NoPadding");
                dataCipher.init(1, new SecretKeySpec(dataKey, "AES"), new GCMParameterSpec(128, nonce));
                byte[] ciphertext = dataCipher.doFinal(plaintext);
                byte[] magic = EncryptionKeys.MAGIC;
                // 19 covers the 4-byte magic that loadTunnel reads back, the version byte, the
                // 2-byte wrapped-key length and the 12-byte nonce.
                ByteBuffer envelope = ByteBuffer.allocate(wrappedKey.length + 19 + ciphertext.length);
                envelope.put(magic);
                envelope.put((byte) 2);
                envelope.putShort((short) wrappedKey.length);
                envelope.put(wrappedKey);
                envelope.put(nonce);
                envelope.put(ciphertext);
                sealResult = Result.constructor_impl(envelope.array());
            }
        } catch (Throwable e) {
            sealResult = ResultUtils.toFailure(e);
        }
        if (Result.isFailure_impl(sealResult)) {
            sealResult = null;
        }
        byte[] sealed = (byte[]) sealResult;
        if (sealed == null) {
            ThrowHelper.throwIllegalStateMessage("sticky envelope seal failed");
            return false;
        }
        // On a failed write the target is deleted, so an older record is not loaded after a failed
        // save.
        boolean written = writeAtomically(tunnel, sealed);
        if (!written) {
            tunnel.delete();
        }
        // Stale files are cleared whether or not the write succeeded.
        for (File stale : (List<File>) this.staleFiles) {
            if (stale.exists()) {
                stale.delete();
            }
        }
        if (written) {
            File pending = (File) this.pendingFile;
            // Success also needs the pending marker gone, since its presence makes loadTunnel
            // return null.
            if (!pending.exists() || pending.delete()) {
                return true;
            }
        }
        return false;
    }

    public TunnelStore(Map map) {
        map.getClass();
        // new LinkedHashMap copies the entries, so later changes to map do not reach this store;
        // the other three maps start empty.
        this.directory = new LinkedHashMap(map);
        this.keyProvider = new LinkedHashMap();
        this.tunnelFile = new LinkedHashMap();
        this.pendingFile = new LinkedHashMap();
        this.staleFiles = new Listener(this, (byte) 1);
    }
}
