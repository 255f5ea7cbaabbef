package unnamed;

import java.util.HashMap;

/** The arguments of a pick that was running when the process died, read back from preferences. */
public final class RecoveredPickerData {
    public final String fileType;
    public final int maxFiles;
    public final HashMap extensions;

    public RecoveredPickerData(String fileType, int maxFiles, HashMap extensions) {
        this.fileType = fileType;
        this.maxFiles = maxFiles;
        this.extensions = extensions;
    }
}
