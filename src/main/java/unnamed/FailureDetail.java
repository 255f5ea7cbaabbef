package unnamed;

/** A failure wrapped for a credential callback: only value is handed on (TaskRunnable kinds 4, 8). */
public final class FailureDetail {
    public final Object value;

    public FailureDetail(Object value) {
        this.value = value;
    }
}
