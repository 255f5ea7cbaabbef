/*
 * Singleton VpnState for an established tunnel; getKind gives the lowercase key, toString the
 * capitalized label.
 */
package unnamed;

public final class ConnectedState implements VpnState {
    public static final ConnectedState INSTANCE = new ConnectedState();

    /**
     * The private constructor keeps INSTANCE the only object, so callers can compare states by
     * identity.
     */
    private ConnectedState() {
    }

    @Override
    public String getKind() {
        return "connected";
    }

    @Override
    public String toString() {
        return "Connected";
    }
}
