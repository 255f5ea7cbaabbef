package unnamed;

/** A failed channel operation; Closed adds the cause. */
public class ChannelState {
    @Override
    public String toString() {
        return "Failed";
    }
}
