package unnamed;

/** A device wake-up after which the connected owner is asked to resume. */
public enum ScreenEvent {
    SCREEN_ON("screen-on"),
    DEVICE_IDLE_EXIT("device-idle-exit"),
    POWER_SAVE_EXIT("power-save-exit"),
    CONNECTIVITY_CHANGE("connectivity-change");

    public final String label;

    ScreenEvent(String label) {
        this.label = label;
    }
}
