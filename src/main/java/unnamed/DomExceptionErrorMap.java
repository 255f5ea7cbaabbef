/*
 * Holds a fixed lookup table, built once when the class loads, from each DOM error code to the
 * error object used for that code. The twelve code-and-error pairs are collected first, then
 * copied into an insertion-ordered map in the order listed.
 */
package unnamed;

import java.util.LinkedHashMap;

public abstract class DomExceptionErrorMap {
    public static final LinkedHashMap errorMap;

    static {
        CacheKey[] entries = {new CacheKey(DomErrorCode.UNKNOWN_ERR, new TaggedDomError((byte) 16)), new CacheKey(DomErrorCode.ABORT_ERR, new CredentialAbortException()), new CacheKey(DomErrorCode.ATTESTATION_NOT_PRIVATE_ERR, new TaggedDomError((byte) 10)), new CacheKey(DomErrorCode.CONSTRAINT_ERR, new TaggedDomError((byte) 0)), new CacheKey(DomErrorCode.DATA_ERR, new DataDomError()), new CacheKey(DomErrorCode.INVALID_STATE_ERR, new TaggedDomError((byte) 7)), new CacheKey(DomErrorCode.ENCODING_ERR, new TaggedDomError((byte) 2)), new CacheKey(DomErrorCode.NETWORK_ERR, new NetworkDomError()), new CacheKey(DomErrorCode.NOT_ALLOWED_ERR, new NotAllowedCredentialException()), new CacheKey(DomErrorCode.NOT_SUPPORTED_ERR, new CredentialTypeNotSupportedException()), new CacheKey(DomErrorCode.SECURITY_ERR, new SecurityDomError()), new CacheKey(DomErrorCode.TIMEOUT_ERR, new TimeoutDomError())};
        // Capacity is derived from the twelve entries, and LinkedHashMap keeps the listed order
        // for iteration.
        LinkedHashMap linkedHashMap = new LinkedHashMap(JsonUtils.mapCapacity(12));
        JsonUtils.putAll(linkedHashMap, entries);
        errorMap = linkedHashMap;
    }
}
