package unnamed;

import java.io.File;
import java.util.Comparator;

/** Orders crash report files by age: kind 1 newest first (listing), kind 2 oldest first (pruning). */
public final class FileOrderComparator implements Comparator<File> {
    public final byte kind;

    public FileOrderComparator(byte kind) {
        this.kind = kind;
    }

    @Override
    public int compare(File a, File b) {
        int order = Long.compare(a.lastModified(), b.lastModified());
        if (order == 0) {
            order = a.getName().compareTo(b.getName());
        }
        return kind == 1 ? -order : order;
    }
}
