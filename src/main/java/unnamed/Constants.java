package unnamed;

import kotlinx.coroutines.internal.Symbol;

/** The cell states and results of the segmented Channel (as kotlinx.coroutines' BufferedChannel has them). */
public final class Constants {
    private Constants() {
    }

    /** Cells per segment. */
    public static final int SEGMENT_SIZE = 32;

    public static final Symbol BUFFERED = new Symbol("BUFFERED");
    public static final Symbol IN_BUFFER = new Symbol("SHOULD_BUFFER");
    public static final Symbol RESUMING_BY_RECEIVER = new Symbol("S_RESUMING_BY_RCV");
    public static final Symbol RESUMING_BY_BUFFER_EXPANSION = new Symbol("RESUMING_BY_EB");
    public static final Symbol POISONED = new Symbol("POISONED");
    public static final Symbol DONE_RECEIVING = new Symbol("DONE_RCV");
    public static final Symbol INTERRUPTED_SEND = new Symbol("INTERRUPTED_SEND");
    public static final Symbol INTERRUPTED_RECEIVE = new Symbol("INTERRUPTED_RCV");
    public static final Symbol CLOSED = new Symbol("CHANNEL_CLOSED");
    public static final Symbol NO_CLOSE_CAUSE = new Symbol("NO_CLOSE_CAUSE");

    /** The waiter a non-suspending receive leaves in a cell it gives up on. */
    public static final Symbol nullMarker = INTERRUPTED_RECEIVE;
    /** A receive result: the waiter was stored in the cell. */
    public static final Symbol waitingMarker = new Symbol("SUSPEND");
    /** A receive result: the cell gives no element, take the next one. */
    public static final Symbol retryMarker = new Symbol("FAILED");
    /** A receive result: the receive would suspend but has no waiter to store. */
    public static final Symbol noWaiterMarker = new Symbol("SUSPEND_NO_WAITER");
}
