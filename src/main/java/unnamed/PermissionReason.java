package unnamed;

/** Why a VPN consent denial was not the user's own choice; code goes into the error details. */
public enum PermissionReason {
    RESTRICTED("restricted"),
    NOT_SHOWN("not_shown");

    public final String code;

    PermissionReason(String code) {
        this.code = code;
    }
}
