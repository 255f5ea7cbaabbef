/*
 * Holds one segment's fixed-size array of acquirer slots. tryResume ignores its context: it writes
 * CANCELLED into the slot at the given index and then calls onSlotCleaned.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlin.coroutines.CoroutineContext;

/** A segment of a semaphore's waiting queue: one slot per waiting acquirer. */
public final class PermitSegment extends Segment {
    public final AtomicReferenceArray acquirers = new AtomicReferenceArray(SemaphoreSupport.SEGMENT_SIZE);

    public PermitSegment(long id, PermitSegment prev, int pointers) {
        super(id, prev, pointers);
    }

    @Override
    public int segmentSize() {
        return SemaphoreSupport.SEGMENT_SIZE;
    }

    @Override
    public void tryResume(int index, CoroutineContext context) {
        // The slot already holds CANCELLED by the time onSlotCleaned runs.
        this.acquirers.set(index, SemaphoreSupport.CANCELLED);
        onSlotCleaned();
    }
}
