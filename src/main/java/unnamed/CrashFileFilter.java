package unnamed;

import java.io.File;
import java.io.FileFilter;

/** Accepts finished crash reports: regular files named <timestamp>-<pid>-<index>.json. */
public final class CrashFileFilter implements FileFilter {
    public final byte kind;

    public CrashFileFilter(byte kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName();
        // Both kinds (listing and pruning) take the same files.
        return file.isFile() && name.endsWith(".json")
                && CrashReporter.CRASH_FILE_PATTERN.matches(name.substring(0, name.length() - 5));
    }
}
