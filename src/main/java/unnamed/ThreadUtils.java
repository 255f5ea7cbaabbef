package unnamed;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    /** Waits up to 1000 ms for a quitting thread to end; true when it has ended or there is none. */
    public static boolean awaitQuit(Thread thread) {
        if (thread == null) {
            return true;
        }
        if (thread == Thread.currentThread()) {
            return false;
        }
        try {
            thread.join(1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }
}
