/*
 * Carries three manifest meta-data values, fixed at construction and taken as given, null
 * included.
 */
package unnamed;

/** Values read from the application's manifest meta-data. */
public final class AppMetaData {
    public final String apiKey;
    public final String settings;
    public final String nativeLibraryDir;

    public AppMetaData(String apiKey, String settings, String nativeLibraryDir) {
        this.apiKey = apiKey;
        this.settings = settings;
        this.nativeLibraryDir = nativeLibraryDir;
    }
}
