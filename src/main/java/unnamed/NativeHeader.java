package unnamed;

/** The phase marker the native library publishes: an address and its printable label. */
public final class NativeHeader {
    public final long address;
    public final String label;

    public NativeHeader(long address, String label) {
        this.address = address;
        this.label = label;
    }
}
