/*
 * Singleton VpnState for a tunnel being set up; getKind gives the lowercase key, toString the
 * capitalized label.
 */
package unnamed;

public final class ConnectingState implements VpnState {
    public static final ConnectingState INSTANCE = new ConnectingState();

    /**
     * The private constructor keeps INSTANCE the only object, so identity comparison works.
     */
    private ConnectingState() {
    }

    @Override
    public String getKind() {
        return "connecting";
    }

    @Override
    public String toString() {
        return "Connecting";
    }
}
