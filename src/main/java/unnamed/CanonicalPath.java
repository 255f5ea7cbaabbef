package unnamed;

/** A file's canonical absolute path (ValueMapper kind 8). */
public final class CanonicalPath {
    public final String path;

    public CanonicalPath(String path) {
        this.path = path;
    }
}
