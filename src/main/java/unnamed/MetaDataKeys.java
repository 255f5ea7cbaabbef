package unnamed;

/** Manifest meta-data entries read by readAppMetaData; each is looked up under its constant's name. */
public enum MetaDataKeys {
    OBFUSCATED_API_KEY,
    INTERNAL_OBFUSCATED_TEST_API_KEY,
    FINISH_TRANSACTIONS,
    OBSERVER_MODE,
    DANGEROUS_SETTINGS,
    FORCE_SERVER_ERRORS;

    public final String key = name();
}
