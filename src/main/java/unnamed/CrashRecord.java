package unnamed;

import java.util.List;

/**
 * What NativeCrashCapture.readElfCoreNotes learns from one ELF file: its GNU build id (symbol,
 * null when the file has none) and its PT_LOAD segments as {file offset, virtual address, file
 * size}.
 */
public final class CrashRecord {
    public final String symbol;
    public final List<long[]> segments;

    public CrashRecord(String symbol, List<long[]> segments) {
        this.symbol = symbol;
        this.segments = segments;
    }

    /** Turns a file offset into the ELF's own address; an offset outside every segment stays as it is. */
    public long resolve(long fileOffset) {
        for (long[] segment : segments) {
            if (fileOffset >= segment[0] && fileOffset < segment[0] + segment[2]) {
                return fileOffset - segment[0] + segment[1];
            }
        }
        return fileOffset;
    }
}
