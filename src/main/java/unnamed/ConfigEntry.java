package unnamed;

/** The configuration ConfigRegistry holds. */
public final class ConfigEntry {
}
