package unnamed;

/**
 * A suspended sender or receiver parked in a channel cell (kotlinx's Waiter): told which segment
 * and cell hold it, so its cancellation can clear that cell.
 */
public interface Waiter {
    void attach(Segment segment, int index);
}
