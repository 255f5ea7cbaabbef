package unnamed;

public abstract class PickerConstants {

    /**
     * Always 0; it is assigned in the static block.
     */
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
        // Reads the registry's config so that the registry is initialised with this class.
        ConfigEntry config = ConfigRegistry.instance.config;
    }
}
