package unnamed;

/** One line of /proc/<pid>/maps: the address range [start, end) mapped from path at file offset bias. */
public final class ElfRange {
    public final long start;
    public final long end;
    public final long bias;
    public final String path;

    public ElfRange(long start, long end, long bias, String path) {
        this.start = start;
        this.end = end;
        this.bias = bias;
        this.path = path;
    }
}
