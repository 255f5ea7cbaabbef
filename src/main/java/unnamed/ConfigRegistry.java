package unnamed;

/** Process-wide holder of the picker configuration. */
public final class ConfigRegistry {
    public static final ConfigRegistry instance = new ConfigRegistry();
    public final ConfigEntry config = new ConfigEntry();

    private ConfigRegistry() {
    }
}
