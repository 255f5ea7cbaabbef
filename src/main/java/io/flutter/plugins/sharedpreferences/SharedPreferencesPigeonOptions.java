package io.flutter.plugins.sharedpreferences;

import java.util.Arrays;
import java.util.List;

/** Which store a shared_preferences call addresses: a named SharedPreferences file, or DataStore. */
public final class SharedPreferencesPigeonOptions {
    private final String fileName;
    private final boolean useDataStore;

    public SharedPreferencesPigeonOptions(String fileName, Boolean useDataStore) {
        this.fileName = fileName;
        this.useDataStore = useDataStore;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean getUseDataStore() {
        return useDataStore;
    }

    /** The positional form the codec writes; element order matches the reading constructor. */
    public List<Object> toList() {
        return Arrays.asList(fileName, useDataStore);
    }
}
