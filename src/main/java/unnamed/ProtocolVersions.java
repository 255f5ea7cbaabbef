package unnamed;

/** The session protocol version this app speaks. */
public final class ProtocolVersions {
    public static final int CURRENT = 1;

    private ProtocolVersions() {
    }
}
