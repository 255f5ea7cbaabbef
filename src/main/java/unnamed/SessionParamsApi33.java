package unnamed;

import android.content.pm.PackageInstaller;

/** Installer session settings that exist from API 33. */
public final class SessionParamsApi33 {
    private SessionParamsApi33() {
    }

    public static void configure(PackageInstaller.SessionParams params) {
        // The app installs a file it fetched itself, not one from a store.
        params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_OTHER);
    }
}
