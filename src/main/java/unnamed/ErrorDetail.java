package unnamed;

import java.util.List;

import kotlin.enums.EnumEntriesKt;

/**
 * Where an operation was refused. Its code travels in the upper 16 bits of a native result word
 * and is never 0.
 */
public enum ErrorDetail {
    CONFIG_ADMISSION(1, "config-admission", "configuration was not admitted"),
    POLICY_ADMISSION(2, "policy-admission", "policy was not admitted"),
    NETWORK_AUTHORITY(3, "network-authority", "network authority was refused"),
    TUN_OWNERSHIP(4, "tun-ownership", "tunnel descriptor was refused"),
    CATALOG_WATERMARK(5, "catalog-watermark", "catalog watermark was refused"),
    OWNER_SLOT(6, "owner-slot", "another owner holds the core");

    public static final List<ErrorDetail> entries = EnumEntriesKt.enumEntries(values());

    public final int code;
    public final String label;
    public final String message;

    ErrorDetail(int code, String label, String message) {
        this.code = code;
        this.label = label;
        this.message = message;
    }
}
