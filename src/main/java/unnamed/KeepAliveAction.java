package unnamed;

/** What a keep-alive job run does. */
public enum KeepAliveAction {
    CANCEL,
    NOTHING,
    RESTORE
}
