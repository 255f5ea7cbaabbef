/*
 * Holds one platform's entry: its build number, whether it is available and signed, and the
 * minimum SDK level it needs.
 */
package unnamed;

/** One platform's entry of releases.json. */
public final class ReleaseBuild {
    public final String platform;
    public final int build;
    public final boolean available;
    public final boolean signed;
    public final int minSdk;

    public ReleaseBuild(String platform, int build, boolean available, boolean signed, int minSdk) {
        this.platform = platform;
        this.build = build;
        this.available = available;
        this.signed = signed;
        this.minSdk = minSdk;
    }
}
