package unnamed;

import java.util.LinkedHashMap;

/**
 * Process-wide handoff of VPN configs from MainActivity to the service: entries by ticket, in
 * insertion order, guarded by lock; tickets count up from 1 (0 means none).
 */
public final class ConfigHandoff {
    public static final Object lock = new Object();
    public static final LinkedHashMap entries = new LinkedHashMap<>();
    public static long counter = 1L;

    private ConfigHandoff() {
    }
}
