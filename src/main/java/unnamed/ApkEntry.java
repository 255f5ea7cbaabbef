package unnamed;

/** A stored (uncompressed) APK entry: its name and where its bytes lie in the APK file. */
public final class ApkEntry {
    public final String name;
    public final long offset;
    public final long length;

    public ApkEntry(String name, long offset, long length) {
        this.name = name;
        this.offset = offset;
        this.length = length;
    }
}
