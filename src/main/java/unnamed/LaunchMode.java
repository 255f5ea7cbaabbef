package unnamed;

/**
 * How the tile opens the app: directly, or through the hidden consent-and-restore activity.
 */
public enum LaunchMode {
    OPEN_APP,
    HIDDEN_ACTIVITY;
}
