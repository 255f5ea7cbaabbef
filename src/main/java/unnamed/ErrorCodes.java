/*
 * Decodes packed native status and error ints into enum values, maps error codes to category
 * strings, checks fixed-size records and config headers, and turns an operation outcome into a
 * map. Packed ints split into a high 16-bit word and a low 16-bit code. Lookups scan each enum's
 * entries, and the decoders fall back to UNAVAILABLE or RUNTIME_FAILED for unknown codes. All
 * methods are static; the only state is the fixed retryable set.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.collections.IntIterator;
import kotlin.ranges.RangesKt;

public abstract class ErrorCodes {
    /**
     * The only codes decodeErrorCode accepts when a detail sub-code is present in the high word.
     */
    public static final Set retryableCodes;

    static {
        retryableCodes = ParcelWriter.toSet(new ErrorCode[]{ErrorCode.CONFIGURATION_FAILED, ErrorCode.PLATFORM_FAILED, ErrorCode.RESOURCE_FAILED, ErrorCode.RUNTIME_FAILED});
    }

    // Magic header followed by a supported version byte in [3, 6).
    public static final boolean hasSignatureHeader(byte[] bytes) {
        bytes.getClass();
        // At least nine bytes are needed because index 8 holds the version, and shorter arrays are
        // rejected before any indexing.
        if (bytes.length > 8) {
            if (bytes[0] == 78) {
                if (bytes[1] == 88) {
                    if (bytes[2] == 82) {
                        if (bytes[3] == 84) {
                            if (bytes[4] == 82) {
                                if (bytes[5] == 85) {
                                    if (bytes[6] == 78) {
                                        if (bytes[7] == 0) {
                                            // Masking with 255 reads the version unsigned, so a
                                            // byte of -1 becomes 255 and fails the range check.
                                            return 3 <= (bytes[8] & 255) && (bytes[8] & 255) < 6;
                                        }
                                        return false;
                                    }
                                    return false;
                                }
                                return false;
                            }
                            return false;
                        }
                        return false;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * A run config of header version 5 or later carries a catalog, so its catalog watermark must
     * be kept. Earlier versions and configs without the header need none.
     */
    public static final boolean requiresWatermark(byte[] config) {
        return hasSignatureHeader(config) && (config[8] & 255) >= 5;
    }

    /**
     * Switches on the ordinal, not the code, so inserting or reordering ErrorCode constants
     * silently changes these categories. Ordinals with no case go to
     * ThrowHelper.throwDefaultException; the null return after it is reached only if that helper
     * returns.
     */
    public static final String categoryOf(ErrorCode errorCode) {
        switch (errorCode.ordinal()) {
            case 0:
            case 7:
            case 17:
                return "native-core-lifecycle";
            case 1:
            case 2:
            case 16:
            case 54:
                return "native-core-authority";
            case 3:
                return "native-core-configuration";
            case 4:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                return "native-core-platform";
            case 5:
                return "native-core-resource";
            case 6:
            case 15:
                return "native-core-runtime";
            case 13:
                return "native-core-remote";
            case 14:
                return "native-core-dataplane";
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
                return "native-core-flow";
            case 45:
                return "native-core-pump-open-task-invariant";
            case 46:
                return "native-core-pump-invariant";
            case 47:
                return "native-core-pump-clock-rollback";
            case 48:
                return "native-core-pump-deadline-overflow";
            case 49:
                return "native-core-pump-closed";
            case 50:
                return "native-core-pump-poisoned";
            case 51:
                return "native-core-pump-remote-event-invariant";
            case 52:
                return "native-core-pump-uplink-invariant";
            case 53:
                return "native-core-pump-retirement-invariant";
            default:
                ThrowHelper.throwDefaultException();
                return null;
        }
    }

    // The upper 16 bits carry an optional 1-based index, the lower 16 bits the status code.
    public static final AndroidNativeCoreDiagnosticEvent decodeStatus(int status) {
        int subword = status >>> 16;
        int code = 65535 & status;
        Iterator iterator = DiagnosticStatus.entries.iterator();
        DiagnosticStatus match = null;
        while (iterator.hasNext()) {
            DiagnosticStatus next = (DiagnosticStatus) iterator.next();
            if (next.code == code) {
                match = next;
                break;
            }
        }
        // Unknown codes become UNAVAILABLE rather than null.
        DiagnosticStatus resolved = match == null ? DiagnosticStatus.UNAVAILABLE : match;
        // Example: status 0x00030007 gives sub-word 3, so index 2, and code 7. A sub-word of 0 or
        // of 32768 and above means no index.
        Integer index = 1 <= subword && subword < 32768 ? Integer.valueOf(subword - 1) : null;
        return new AndroidNativeCoreDiagnosticEvent(resolved, index);
    }

    /**
     * Scans StatusCode entries by numeric code; an unknown code gives UNAVAILABLE, never null.
     */
    public static final StatusCode fromCode(int code) {
        StatusCode match = null;
        IndexedIterator iterator = new IndexedIterator(StatusCode.entries, (byte) 0);
        while (iterator.hasNext()) {
            StatusCode next = (StatusCode) iterator.next();
            if (next.code == code) {
                match = next;
                break;
            }
        }
        return match == null ? StatusCode.UNAVAILABLE : match;
    }

    /**
     * When the high word is zero, the whole int must equal some ErrorCode's code. When it is
     * non-zero, the high word must name a known ErrorDetail and the low word must be one of the
     * four retryable codes. Anything else yields RUNTIME_FAILED.
     */
    public static final ErrorCode decodeErrorCode(int outcome) {
        ErrorCode match = null;
        if ((outcome >>> 16) == 0) {
            IndexedIterator iterator = new IndexedIterator(ErrorCode.entries, (byte) 0);
            while (iterator.hasNext()) {
                ErrorCode next = (ErrorCode) iterator.next();
                if (next.code == outcome) {
                    match = next;
                    break;
                }
            }
            return match == null ? ErrorCode.RUNTIME_FAILED : match;
        }
        if (fromSubCode(outcome) == null) {
            return ErrorCode.RUNTIME_FAILED;
        }
        // Example: for outcome 0x00020005 the detail is looked up by 2 and the code by 5. The
        // detail only gates the lookup and is not part of the result.
        int code = 65535 & outcome;
        Iterator iterator = retryableCodes.iterator();
        while (iterator.hasNext()) {
            ErrorCode next = (ErrorCode) iterator.next();
            if (next.code == code) {
                match = next;
                break;
            }
        }
        return match == null ? ErrorCode.RUNTIME_FAILED : match;
    }

    /**
     * Returns null both for a zero high word and for an unknown sub-code, and decodeErrorCode
     * treats the two alike.
     */
    public static final ErrorDetail fromSubCode(int code) {
        int subCode = code >>> 16;
        ErrorDetail match = null;
        if (subCode == 0) {
            return null;
        }
        IndexedIterator iterator = new IndexedIterator(ErrorDetail.entries, (byte) 0);
        while (iterator.hasNext()) {
            ErrorDetail next = (ErrorDetail) iterator.next();
            if (next.code == subCode) {
                match = next;
                break;
            }
        }
        return match;
    }

    /**
     * Accepts only 40-byte buffers whose first 8 bytes and last 32 bytes each hold at least one
     * non-zero byte. An all-zero prefix or suffix rejects the record.
     */
    public static final boolean isValidRecord(byte[] buf) {
        if (buf.length != 40) {
            return false;
        }
        Iterable prefixRange = RangesKt.until(0, 8);
        if (prefixRange instanceof Collection && ((Collection) prefixRange).isEmpty()) {
            return false;
        }
        boolean prefixNonZero = false;
        IntIterator prefixIterator = (IntIterator) prefixRange.iterator();
        while (prefixIterator.hasNext()) {
            if (buf[prefixIterator.nextInt()] != 0) {
                prefixNonZero = true;
                break;
            }
        }
        if (!prefixNonZero) {
            return false;
        }
        Iterable suffixRange = RangesKt.until(8, buf.length);
        if (suffixRange instanceof Collection && ((Collection) suffixRange).isEmpty()) {
            return false;
        }
        boolean suffixNonZero = false;
        IntIterator suffixIterator = (IntIterator) suffixRange.iterator();
        while (suffixIterator.hasNext()) {
            if (buf[suffixIterator.nextInt()] != 0) {
                suffixNonZero = true;
                break;
            }
        }
        return suffixNonZero;
    }

    public static final Map toMap(OperationOutcome failureInfo) {
        Map map = JsonUtils.createMap();
        // Lowercasing with Locale.ROOT keeps the receipt value the same whatever the device
        // language.
        String lowerCase = failureInfo.result.name().toLowerCase(Locale.ROOT);
        lowerCase.getClass();
        map.put("receipt", lowerCase);
        ErrorDetail errorDetail = failureInfo.refusal;
        // The reason key appears only when a refusal detail is present.
        if (errorDetail != null) {
            map.put("reason", errorDetail.message);
        }
        return JsonUtils.seal(map);
    }
}
