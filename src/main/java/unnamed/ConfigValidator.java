package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * Admission rules for a run config and its route, shared by the start, restore and route paths.
 * The bounds are those the sticky store reads back.
 */
public final class ConfigValidator {
    private ConfigValidator() {
    }

    /** Null when the config may be handed to the native core, otherwise the rejection reason. */
    public static String error(String route, byte[] config) {
        if (config == null || config.length == 0) {
            return "empty_config";
        }
        if (config.length > 337940) {
            return "config_too_large";
        }
        if (!ErrorCodes.hasSignatureHeader(config)) {
            return "unsupported_config";
        }
        if (route == null || route.getBytes(StandardCharsets.UTF_8).length > 128) {
            return "invalid_route";
        }
        return null;
    }

    /** A stored start is valid when its config, route and policy all pass admission. */
    public static boolean isValid(StartRecord record) {
        return error(record.route, record.config) == null && ServiceSupport.policyError(record.policy) == null;
    }
}
