package unnamed;

/** Mints the next lifecycle generation. */
public interface ScheduleHandler {
    Object compute();
}
