package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * One ring buffer of a ConcurrentTaskQueue. Its state word holds the head index in bits 0..29, the
 * tail index in bits 30..59 (both counting modulo 2^30), and the frozen (bit 60) and closed (bit 61) flags. A full buffer
 * freezes; next() then gives a copy twice its size that takes over. Changes are made under this
 * object's lock; the state word is volatile so it can be read without it.
 */
public final class QueueState {
    public static final long STATE_OFFSET;
    public static final Object REMOVE_FROZEN = new kotlinx.coroutines.internal.Symbol("REMOVE_FROZEN");
    private static final long INDEX_MASK = 0x3fffffffL;
    private static final long TAIL_MASK = 0xfffffffc0000000L;
    private static final long FROZEN = 1L << 60;
    private static final long CLOSED = 1L << 61;

    static {
        try {
            STATE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(QueueState.class.getDeclaredField("_state$volatile"));
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private volatile long _state$volatile;
    private final int capacity;
    private final boolean singleConsumer;
    private final AtomicReferenceArray slots;
    private QueueState successor;

    public QueueState(int capacity, boolean singleConsumer) {
        this.capacity = capacity;
        this.singleConsumer = singleConsumer;
        this.slots = new AtomicReferenceArray(capacity);
    }

    private static int head(long state) {
        return (int) (state & INDEX_MASK);
    }

    private static int tail(long state) {
        return (int) ((state & TAIL_MASK) >> 30);
    }

    /** 0: added; 1: this buffer is frozen, add to next(); 2: the queue is closed. */
    public synchronized int addLast(Runnable task) {
        long state = this._state$volatile;
        if ((state & CLOSED) != 0) {
            return 2;
        }
        if ((state & FROZEN) != 0) {
            return 1;
        }
        int head = head(state);
        int tail = tail(state);
        if (((tail - head) & INDEX_MASK) >= this.capacity) {
            this._state$volatile = state | FROZEN;
            return 1;
        }
        this.slots.set(tail % this.capacity, task);
        this._state$volatile = (state & ~TAIL_MASK) | (((tail + 1) & INDEX_MASK) << 30);
        return 0;
    }

    /** The oldest task, null when empty, or REMOVE_FROZEN when next() holds the rest. */
    public synchronized Object removeFirstOrNull() {
        long state = this._state$volatile;
        if ((state & FROZEN) != 0) {
            return REMOVE_FROZEN;
        }
        int head = head(state);
        if (head == tail(state)) {
            return null;
        }
        int index = head % this.capacity;
        Object task = this.slots.get(index);
        this.slots.set(index, null);
        this._state$volatile = (state & ~INDEX_MASK) | ((head + 1) & INDEX_MASK);
        return task;
    }

    /** Closes this buffer; false when it was frozen first, so the successor must be closed. */
    public synchronized boolean close() {
        long state = this._state$volatile;
        if ((state & CLOSED) == 0 && (state & FROZEN) != 0) {
            return false;
        }
        this._state$volatile = state | CLOSED;
        return true;
    }

    /** Freezes this buffer and gives the one that continues it, holding the remaining tasks. */
    public synchronized QueueState next() {
        long state = this._state$volatile | FROZEN;
        this._state$volatile = state;
        if (this.successor == null) {
            QueueState copy = new QueueState(this.capacity * 2, this.singleConsumer);
            int count = 0;
            for (int i = head(state); i != tail(state); i = (int) ((i + 1) & INDEX_MASK)) {
                copy.slots.set(count++, this.slots.get(i % this.capacity));
            }
            copy._state$volatile = ((long) count << 30) | (state & CLOSED);
            this.successor = copy;
        }
        return this.successor;
    }
}
