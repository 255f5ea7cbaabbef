package unnamed;

/** Where a host's saved state is kept. */
public final class SavedStateStore {
}
