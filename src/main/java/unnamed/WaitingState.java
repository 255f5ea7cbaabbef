/*
 * A single shared VpnState for the waiting status; getKind gives the lowercase name and toString
 * the capitalised one.
 */
package unnamed;

public final class WaitingState implements VpnState {
    public static final WaitingState INSTANCE = new WaitingState();

    private WaitingState() {
    }

    @Override
    public String getKind() {
        return "waiting";
    }

    @Override
    public String toString() {
        return "Waiting";
    }
}
