package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/** Ids of tracked motion events (Flutter's MotionEventTracker.MotionEventId). */
public final class TouchIds {
    public static final AtomicLong counter = new AtomicLong(0);

    private TouchIds() {
    }
}
