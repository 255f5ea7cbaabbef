package unnamed;

/** Told each newly minted lifecycle generation. */
public interface ScheduleListener {
    void invoke(long generation);
}
