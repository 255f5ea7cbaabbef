/*
 * Doubly linked node whose next and prev links are read and written through Unsafe, at field
 * offsets looked up once at class load. removeSelf unlinks a node that its subclass marks as
 * removed, without locks. It joins the nearest live neighbours to each other and retries while
 * concurrent removals change them. A next link that holds ServiceBase.CLOSED_MARKER reads as the
 * end of the list.
 */
package unnamed;

import sun.misc.Unsafe;

public abstract class LockFreeNode {
    private volatile Object _next$volatile;
    private volatile Object _prev$volatile;
    public static final int INITIAL_STATE = 0;
    public static final long NEXT_OFFSET;
    public static final long PREV_OFFSET;

    static {
        try {
            Unsafe unsafe = UnsafeAccess.UNSAFE;
            NEXT_OFFSET = unsafe.objectFieldOffset(LockFreeNode.class.getDeclaredField("_next$volatile"));
            PREV_OFFSET = unsafe.objectFieldOffset(LockFreeNode.class.getDeclaredField("_prev$volatile"));
        } catch (Throwable e) {
            // Rethrows a failed field lookup unchecked, so class loading fails.
            throw sneakyThrow(e);
        }
    }

    public LockFreeNode(LockFreeNode segment) {
        _prev$volatile = segment;
    }

    public final void clearPrev() {
        UnsafeAccess.UNSAFE.putObjectVolatile(this, PREV_OFFSET, null);
    }

    public final LockFreeNode getNext() {
        Object value = UnsafeAccess.UNSAFE.getObjectVolatile(this, NEXT_OFFSET);
        return value == ServiceBase.CLOSED_MARKER ? null : (LockFreeNode) value;
    }

    public abstract boolean isRemoved();

    public final void removeSelf() {
        // The last node is never unlinked, so the list keeps its tail.
        if (getNext() == null) {
            return;
        }
        while (true) {
            // Nearest node on the left that is not removed
            LockFreeNode prev = (LockFreeNode) UnsafeAccess.UNSAFE.getObjectVolatile(this, PREV_OFFSET);
            while (prev != null && prev.isRemoved()) {
                prev = (LockFreeNode) UnsafeAccess.UNSAFE.getObjectVolatile(prev, PREV_OFFSET);
            }
            // Nearest node on the right that is not removed, or the last node
            LockFreeNode next = getNext();
            // Throws NullPointerException if the next link has become null or the closed marker
            // since the first check.
            next.getClass();
            while (next.isRemoved()) {
                LockFreeNode following = next.getNext();
                // A removed last node still ends the walk, because the tail stays linked.
                if (following == null) {
                    break;
                }
                next = following;
            }
            while (true) {
                Object correctPrev = UnsafeAccess.UNSAFE.getObjectVolatile(next, PREV_OFFSET);
                // The CAS moves next's prev to the live left neighbour only when next's prev is
                // not null. A prev that is already null stays null.
                LockFreeNode lockFreeNode = correctPrev == null ? null : prev;
                if (UnsafeAccess.UNSAFE.compareAndSwapObject(next, PREV_OFFSET, correctPrev, lockFreeNode)) {
                    break;
                }
            }
            if (prev != null) {
                UnsafeAccess.UNSAFE.putObjectVolatile(prev, NEXT_OFFSET, next);
            }
            // Retries when the right neighbour is removed but not last, or when the left neighbour
            // was removed after linking.
            if (!(next.isRemoved() && next.getNext() != null) && (prev == null || !prev.isRemoved())) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
