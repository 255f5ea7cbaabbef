/*
 * Stores one fixed-size block of channel slots in a single atomic array, with slot i's element at
 * cell 2i and its state at cell 2i+1. tryResume cancels a slot. It waits out transient resuming
 * states, swaps a waiter or closed state for an interrupted marker, and clears the element. On the
 * sending side it also hands the dropped element to the owning channel's undelivered-element hook.
 * The other methods are the per-cell accessors it relies on, and finishSlot reports receiver-side
 * cancellations to the channel before running the inherited cleanup.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class BufferSegment extends Segment {
    public final Channel channel;
    public final AtomicReferenceArray data;

    public BufferSegment(long id, BufferSegment prev, Channel channel, int pointers) {
        super(id, prev, pointers);
        this.channel = channel;
        // Twice the segment size because every slot needs two cells, one for the element and one
        // for the state.
        this.data = new AtomicReferenceArray(Constants.SEGMENT_SIZE * 2);
    }

    @Override
    public final int segmentSize() {
        return Constants.SEGMENT_SIZE;
    }

    @Override
    public final void tryResume(int index, kotlin.coroutines.CoroutineContext context) {
        int size = Constants.SEGMENT_SIZE;
        // indices in the upper half address the same slot on the sending side
        boolean deleteElement = index >= size;
        if (deleteElement) {
            index -= size;
        }

        // The element is read before any state change, so the hook still gets the original value
        // after setElement clears the cell.
        Object expectedElement = this.data.get(index * 2);

        while(true) {
            while(true) {
                Object cur = this.getState(index);
                Channel owner;
                // Only a Waiter or a Closed state is replaced by compare-and-set; every other
                // state is settled in this branch without a swap.
                if (!(cur instanceof Waiter) && !(cur instanceof Closed)) {
                    if (cur != Constants.INTERRUPTED_SEND && cur != Constants.INTERRUPTED_RECEIVE) {
                        // Another party is mid-resume on this slot, so the loop re-reads the state
                        // until it settles.
                        if (cur == Constants.RESUMING_BY_RECEIVER || cur == Constants.RESUMING_BY_BUFFER_EXPANSION) {
                            continue;
                        }

                        // A slot that is already done, poisoned or closed needs no work; any other
                        // value goes to the error helper with an unexpected-state message.
                        if (cur != Constants.DONE_RECEIVING && cur != Constants.POISONED && cur != Constants.CLOSED) {
                            ThrowHelper.throwIllegalStateWithValue(cur, "unexpected state: ");
                            return;
                        }
                        break;
                    } else {
                        // Already interrupted: only the element is cleared and the hook notified,
                        // and finishSlot is not run a second time.
                        this.setElement(index, (Object)null);
                        if (deleteElement) {
                            owner = this.channel;
                            owner.getClass();
                            RouteHook hook = owner.onUndeliveredElement;
                            if (hook != null) {
                                ViewHost.notifyUndelivered(hook, expectedElement, context);
                            }
                        }

                        return;
                    }
                }

                // Upper-half indices become INTERRUPTED_SEND and lower-half ones
                // INTERRUPTED_RECEIVE; a failed swap means the state changed, so it is re-read.
                if (!this.compareAndSetState(cur, index, deleteElement ? Constants.INTERRUPTED_SEND : Constants.INTERRUPTED_RECEIVE)) {
                    continue;
                }

                this.setElement(index, (Object)null);
                this.finishSlot(index, !deleteElement);
                if (deleteElement) {
                    owner = this.channel;
                    owner.getClass();
                    RouteHook hook = owner.onUndeliveredElement;
                    if (hook != null) {
                        ViewHost.notifyUndelivered(hook, expectedElement, context);
                    }
                }
                break;
            }

            return;
        }
    }

    /**
     * Retries while the state cell still holds expectedState and returns false only once some
     * other value is seen there.
     */
    public final boolean compareAndSetState(Object expectedState, int index, Object newState) {
        int slot = index * 2 + 1;

        AtomicReferenceArray array;
        do {
            array = this.data;
            if (array.compareAndSet(slot, expectedState, newState)) {
                return true;
            }
        } while (array.get(slot) == expectedState);

        return false;
    }

    public final Object getState(int index) {
        return this.data.get(index * 2 + 1);
    }

    /**
     * For a receiving slot the channel gets the slot's global index id * segmentSize + index; with
     * a segment size of 32, segment 3 slot 5 gives 101.
     */
    public final void finishSlot(int index, boolean resumed) {
        if (resumed) {
            Channel owner = this.channel;
            owner.getClass();
            long segmentSize = (long) Constants.SEGMENT_SIZE;
            owner.notifySlotCancelled((long)this.id * segmentSize + (long) index);
        }

        this.onSlotCleaned();
    }

    public final void setElement(int index, Object element) {
        this.data.set(index * 2, element);
    }

    public final void setState(int index, Object state) {
        this.data.set(index * 2 + 1, state);
    }
}
