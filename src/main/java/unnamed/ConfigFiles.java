package unnamed;

import android.content.Context;

import java.io.File;

public final class ConfigFiles {
    private ConfigFiles() {
    }

    /** The encrypted sticky config store in the app's no-backup directory. */
    public static TunnelStore store(Context context) {
        return new TunnelStore(new File(context.getNoBackupFilesDir(), "sticky-vpn"));
    }
}
