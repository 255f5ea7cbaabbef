package unnamed;

/** Stages of one start, in order; FAILED may follow any of them. */
public enum StartStage {
    ADMITTED("admitted"),
    NATIVE_CORE_START("native_core_start"),
    CONNECTED("connected"),
    FAILED("failed");

    public final String label;

    StartStage(String label) {
        this.label = label;
    }
}
