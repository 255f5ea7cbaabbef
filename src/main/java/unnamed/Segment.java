package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.CoroutineContext;

/**
 * A segment of a lock-free list of fixed-size slot arrays. Slots are cleaned one by one; once all
 * are cleaned and no pointer refers to it, the segment is removed from the list.
 */
public abstract class Segment extends LockFreeNode {
    public final long id;
    // cleaned slots in the low 16 bits, pointers to this segment above them
    private final AtomicInteger cleanedAndPointers;

    public Segment(long id, Segment prev, int pointers) {
        super(prev);
        this.id = id;
        this.cleanedAndPointers = new AtomicInteger(pointers << 16);
    }

    public abstract int segmentSize();

    /** The slot at index was interrupted (cancelled) in the given context. */
    public abstract void tryResume(int index, CoroutineContext context);

    @Override
    public final boolean isRemoved() {
        return this.cleanedAndPointers.get() == segmentSize() && getNext() != null;
    }

    public final void onSlotCleaned() {
        if (this.cleanedAndPointers.incrementAndGet() == segmentSize()) {
            removeSelf();
        }
    }
}
