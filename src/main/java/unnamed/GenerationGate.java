package unnamed;

/** Admits work only while the generation it was scheduled under is still the gate's. */
public final class GenerationGate {
    public long value;

    public synchronized boolean accepts(long generation) {
        return generation == value;
    }

    public synchronized long current() {
        return value;
    }

    /** Moves to a new generation, so all work admitted before is rejected. */
    public synchronized long advance(Object reason) {
        return ++value;
    }
}
