package unnamed;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

import sun.misc.Unsafe;

/**
 * The receiving side of an unlimited segmented channel (kotlinx.coroutines' BufferedChannel with
 * its R8 member names): cells live in a linked list of BufferSegments; receivers claim cell indices
 * from a counter and compare them with the senders counter kept in the low 60 bits of
 * sendersAndCloseStatus, whose top bits hold the close status.
 */
public final class Channel {
    /** Field offsets and the receivers counter updater, for lock-free access. */
    public static final long t;
    public static final long r;
    public static final long q;
    public static final AtomicLongFieldUpdater<Channel> g;
    private static final long CLOSE_CAUSE;

    private static final int STATUS_SHIFT = 60;
    private static final long COUNTER_MASK = (1L << STATUS_SHIFT) - 1;
    private static final int STATUS_CLOSED = 2;
    private static final int STATUS_CANCELLED = 3;

    static {
        try {
            Unsafe unsafe = UnsafeAccess.UNSAFE;
            t = unsafe.objectFieldOffset(Channel.class.getDeclaredField("sendersAndCloseStatus"));
            r = unsafe.objectFieldOffset(Channel.class.getDeclaredField("receivers"));
            q = unsafe.objectFieldOffset(Channel.class.getDeclaredField("receiveSegment"));
            CLOSE_CAUSE = unsafe.objectFieldOffset(Channel.class.getDeclaredField("closeCause"));
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
        g = AtomicLongFieldUpdater.newUpdater(Channel.class, "receivers");
    }

    private volatile long sendersAndCloseStatus;
    private volatile long receivers;
    private volatile Object receiveSegment;
    private volatile Object closeCause = Constants.NO_CLOSE_CAUSE;
    public final RouteHook onUndeliveredElement;

    public Channel(RouteHook onUndeliveredElement) {
        this.onUndeliveredElement = onUndeliveredElement;
        this.receiveSegment = new BufferSegment(0, null, this, 2);
    }

    /** Closes (cancel false) or cancels the channel with cause; true when this call closed it. */
    public boolean c(Throwable cause, boolean cancel) {
        boolean closedHere = UnsafeAccess.UNSAFE.compareAndSwapObject(this, CLOSE_CAUSE, Constants.NO_CLOSE_CAUSE, cause);
        int status = cancel ? STATUS_CANCELLED : STATUS_CLOSED;
        while (true) {
            long cur = sendersAndCloseStatus;
            if ((int) (cur >> STATUS_SHIFT) >= status) {
                break;
            }
            long next = (cur & COUNTER_MASK) | ((long) status << STATUS_SHIFT);
            if (UnsafeAccess.UNSAFE.compareAndSwapLong(this, t, cur, next)) {
                break;
            }
        }
        return closedHere;
    }

    /** Whether a channel with this sendersAndCloseStatus is closed; for receiving, also drained. */
    public boolean s(long status, boolean forReceive) {
        int closeStatus = (int) (status >> STATUS_SHIFT);
        if (closeStatus == STATUS_CANCELLED) {
            return true;
        }
        if (closeStatus == STATUS_CLOSED) {
            return !forReceive || !hasElements(status & COUNTER_MASK);
        }
        return false;
    }

    /** Closed for receive: closed and no element left. */
    public boolean t() {
        return s(sendersAndCloseStatus, true);
    }

    public Throwable j() {
        Object cause = closeCause;
        return cause instanceof Throwable ? (Throwable) cause : null;
    }

    /** The senders counter. */
    public long o() {
        return sendersAndCloseStatus & COUNTER_MASK;
    }

    /**
     * The segment with id, found from start and created as needed, moving receiveSegment forward to
     * it; null when that segment was already removed (receivers then skip to the next one).
     */
    public BufferSegment g(long id, BufferSegment start) {
        BufferSegment cur = start;
        while (cur.id < id || cur.isRemoved()) {
            BufferSegment next = (BufferSegment) cur.getNext();
            if (next == null) {
                BufferSegment created = new BufferSegment(cur.id + 1, cur, this, 0);
                if (!UnsafeAccess.UNSAFE.compareAndSwapObject(cur, LockFreeNode.NEXT_OFFSET, null, created)) {
                    continue;
                }
                next = created;
            }
            cur = next;
        }
        while (true) {
            BufferSegment head = (BufferSegment) receiveSegment;
            if (head.id >= cur.id || UnsafeAccess.UNSAFE.compareAndSwapObject(this, q, head, cur)) {
                break;
            }
        }
        if (cur.id > id) {
            long skipTo = cur.id * Constants.SEGMENT_SIZE;
            while (true) {
                long claimed = receivers;
                if (claimed >= skipTo || g.compareAndSet(this, claimed, skipTo)) {
                    break;
                }
            }
            return null;
        }
        return cur;
    }

    /**
     * Takes cell index of segment for receiver number counter: the element, or waitingMarker when
     * waiter was stored to wait for one, noWaiterMarker when it would wait but has no waiter, or
     * retryMarker when the cell gives nothing (poisoned, interrupted or closed).
     */
    public Object D(BufferSegment segment, int index, long counter, Object waiter) {
        while (true) {
            Object state = segment.getState(index);
            if (state == null || state == Constants.IN_BUFFER) {
                if (counter < o()) {
                    if (segment.compareAndSetState(state, index, Constants.POISONED)) {
                        return Constants.retryMarker;
                    }
                } else {
                    if (waiter == null) {
                        return Constants.noWaiterMarker;
                    }
                    if (segment.compareAndSetState(state, index, waiter)) {
                        return Constants.waitingMarker;
                    }
                }
            } else if (state == Constants.BUFFERED) {
                if (segment.compareAndSetState(state, index, Constants.DONE_RECEIVING)) {
                    Object element = segment.data.get(index * 2);
                    segment.setElement(index, null);
                    return element;
                }
            } else if (state == Constants.INTERRUPTED_SEND || state == Constants.POISONED || state == Constants.CLOSED) {
                return Constants.retryMarker;
            } else if (state != Constants.RESUMING_BY_BUFFER_EXPANSION) {
                ThrowHelper.throwIllegalStateWithValue(state, "unexpected cell state: ");
                return Constants.retryMarker;
            }
        }
    }

    /** Waits until buffer expansion reached globalIndex; an unlimited channel never expands, so it returns at once. */
    public void G(long globalIndex) {
    }

    public void notifySlotCancelled(long globalIndex) {
        G(globalIndex);
    }

    private boolean hasElements(long senders) {
        BufferSegment segment = (BufferSegment) receiveSegment;
        for (long index = receivers; index < senders; index++) {
            long id = index / Constants.SEGMENT_SIZE;
            if (segment.id != id) {
                segment = g(id, segment);
                if (segment == null) {
                    return false;
                }
            }
            if (segment.getState((int) (index % Constants.SEGMENT_SIZE)) == Constants.BUFFERED) {
                return true;
            }
        }
        return false;
    }
}
