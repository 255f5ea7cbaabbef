package unnamed;

/**
 * What a tile click or widget tap does.
 */
public enum WidgetAction {
    STOP,
    RESTORE,
    OPEN_APP;
}
