/*
 * Multi-producer task queue that keeps a volatile pointer to its current QueueState and updates it
 * through Unsafe at a field offset computed once at class load. offer, poll and close each
 * delegate to the current state. When that state reports it can no longer serve the call, they
 * swing the pointer to the state's successor and retry. size reads the current state's packed head
 * and tail indices and returns their difference.
 */
package unnamed;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public class ConcurrentTaskQueue {
    /**
     * Offset of _cur$volatile, used by all the Unsafe reads and compare-and-swaps below.
     */
    public static final long cursorOffset;
    private volatile Object _cur$volatile;

    public ConcurrentTaskQueue() {
        this._cur$volatile = new QueueState(8, false);
    }

    static {
        try {
            // A failed field lookup is rethrown as is, which aborts class initialisation.
            Field field = ConcurrentTaskQueue.class.getDeclaredField("_cur$volatile");
            cursorOffset = UnsafeAccess.UNSAFE.objectFieldOffset(field);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public final boolean offer(Runnable task) {
        while(true) {
            QueueState cur = (QueueState) UnsafeAccess.UNSAFE.getObjectVolatile(this, cursorOffset);
            // Result 0 means the task was added and 2 means the queue refuses it, so offer returns
            // false; 1 leads to the pointer swing.
            switch (cur.addLast(task)) {
                case 0:
                    return true;
                case 1:
                    // advance to the successor state and retry
                    QueueState next = cur.next();
                    Unsafe unsafe;
                    do {
                        unsafe = UnsafeAccess.UNSAFE;
                    } while (!unsafe.compareAndSwapObject(this, cursorOffset, cur, next) && unsafe.getObjectVolatile(this, cursorOffset) == cur);
                    break;
                case 2:
                    return false;
            }
        }
    }

    public final void close() {
        while(true) {
            QueueState cur = (QueueState) UnsafeAccess.UNSAFE.getObjectVolatile(this, cursorOffset);
            // A true result means the current state is now closed; otherwise the pointer advances
            // and close is retried on the successor.
            if (cur.close()) {
                return;
            }

            QueueState next = cur.next();

            Unsafe unsafe;
            do {
                unsafe = UnsafeAccess.UNSAFE;
            } while (!unsafe.compareAndSwapObject(this, cursorOffset, cur, next) && unsafe.getObjectVolatile(this, cursorOffset) == cur);
        }
    }

    public final int size() {
        QueueState cur = (QueueState)UnsafeAccess.UNSAFE.getObjectVolatile(this, cursorOffset);
        cur.getClass();
        long state = UnsafeAccess.UNSAFE.getLongVolatile(cur, QueueState.STATE_OFFSET);
        // tail index lives in bits 30..59, head index in bits 0..29
        return 0x3fffffff & (int) ((state & 0xfffffffc0000000L) >> 30) - (int) (0x3fffffffL & state);
    }

    public final Object poll() {
        while(true) {
            QueueState cur = (QueueState)UnsafeAccess.UNSAFE.getObjectVolatile(this, cursorOffset);
            Object result = cur.removeFirstOrNull();
            // REMOVE_FROZEN means this state no longer serves removals, so the pointer moves on
            // and the poll is retried.
            if (result != QueueState.REMOVE_FROZEN) {
                return result;
            }

            QueueState next = cur.next();

            Unsafe unsafe;
            do {
                unsafe = UnsafeAccess.UNSAFE;
            } while (!unsafe.compareAndSwapObject(this, cursorOffset, cur, next) && unsafe.getObjectVolatile(this, cursorOffset) == cur);
        }
    }

    /**
     * The unchecked generic cast lets a checked Throwable escape without being wrapped; the
     * declared return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
