package unnamed;

/** The state saved by a view with nothing of its own to save. */
public final class EmptySavedState extends SavedStateBase {
}
