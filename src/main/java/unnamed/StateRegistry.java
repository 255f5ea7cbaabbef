package unnamed;

/** The fragment state registry a host delegate owns. */
public final class StateRegistry {
}
