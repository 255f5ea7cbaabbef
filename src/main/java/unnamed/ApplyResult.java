/*
 * Six result values, each carrying a byte code from 0 to 5 in declaration order.
 */
package unnamed;

public enum ApplyResult {
    APPLIED(0),
    STALE_AUTHORITY(1),
    PROTECTION_REJECTED(2),
    NETWORK_BINDING_FAILED(3),
    PLATFORM_FAILED(4),
    RESOURCE_FAILED(5);

    public final byte code;

    ApplyResult(int code) {
        this.code = (byte) code;
    }
}
