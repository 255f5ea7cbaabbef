/*
 * Reads a header record and an address from two native calls, but only when the nativeAvailable
 * provider yields true. Any Throwable from a native call becomes a failure result and is reported
 * as no data: null for the header and 0 for the address.
 */
package st.nexoro.vpn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import unnamed.ResultUtils.Result;

import unnamed.PlatformTask;
import unnamed.NativeHeader;
import unnamed.Provider;
import unnamed.ResultUtils;

/**
 * Reads the state published by the native library. Nothing is read unless
 * the lazily computed flag is true; failed native calls count as no data.
 */
public abstract class DartPhase {
    public static final Provider nativeAvailable;

    /**
     * Layout: 8 bytes little-endian address, 1 byte label length, then the
     * label. Non-printable label bytes become '?'.
     */
    public static final NativeHeader readHeader() {
        if (!((Boolean) nativeAvailable.get())) return null;
        Object result;
        try {
            result = Result.constructor_impl(nativeRead());
        } catch (Throwable e) {
            result = ResultUtils.createFailure(e);
        }
        byte[] buf = (byte[]) (Result.isFailure_impl(result) ? null : result);
        // At least 9 bytes are needed for the address and the length byte, and a zero address also
        // counts as no header.
        if (buf == null || buf.length < 9) return null;
        final long address = ByteBuffer.wrap(buf, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        if (address == 0L) return null;

        final int length = buf[8] & 0xFF;
        // The label length is capped by the bytes actually present: a 12-byte buffer with length
        // byte 5 yields only 3 label bytes.
        final int available = buf.length - 9 > length ? length : buf.length - 9;
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < available; i++) {
            final int byte_ = buf[9 + i] & 0xFF;
            sb.append((0x20 <= byte_ && byte_ < 0x7F) ? (char) byte_ : '?');
        }
        String text = sb.toString();

        // An empty label is reported as the word none.
        if (text.length() == 0) text = "none";

        return new NativeHeader(address, text);
    }

    public static final long readNativeAddress() {
        if (!((Boolean) nativeAvailable.get())) {
            return 0;
        }

        Object result;
        try {
            result = Result.constructor_impl(nativeAddress());
        } catch (Throwable e) {
            result = ResultUtils.createFailure(e);
        }

        return Result.isFailure_impl(result) ? 0L : ((Number) result).longValue();
    }

    private static final native byte[] nativeRead();
    private static final native long nativeAddress();

    static {
        Provider provider = new Provider(new PlatformTask((byte) 0));
        nativeAvailable = provider;
    }
}
