package unnamed;

/** Why a VPN config or policy was refused; reason is the short code sent in the error details. */
public final class ConfigRejection {
    public final String reason;

    public ConfigRejection(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "ConfigRejection(reason=" + reason + ")";
    }
}
