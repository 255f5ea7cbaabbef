/*
 * A stateless VPN state meaning no tunnel, shared as a single instance.
 */
package unnamed;

public final class DisconnectedState implements VpnState {
    public static final DisconnectedState INSTANCE = new DisconnectedState();

    /**
     * Private so INSTANCE stays the only one.
     */
    private DisconnectedState() {
    }

    @Override
    public String getKind() {
        return "disconnected";
    }

    @Override
    public String toString() {
        return "Disconnected";
    }
}
