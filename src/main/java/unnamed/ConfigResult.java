package unnamed;

/** A config or policy that the service's admission rules refuse, with the reason. */
public final class ConfigResult {
    public final ConfigRejection rejection;

    public ConfigResult(ConfigRejection rejection) {
        this.rejection = rejection;
    }

    /** Null when ConfigValidator admits the route and config. */
    public static ConfigResult checkConfig(String route, byte[] config) {
        return of(ConfigValidator.error(route, config));
    }

    /** Null when the policy bytes are admitted. */
    public static ConfigResult checkPolicy(byte[] policy) {
        return of(ServiceSupport.policyError(policy));
    }

    private static ConfigResult of(String reason) {
        return reason == null ? null : new ConfigResult(new ConfigRejection(reason));
    }
}
