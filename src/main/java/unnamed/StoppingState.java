/*
 * Singleton status for a stopping service; status events report its kind as "stopping".
 */
package unnamed;

public final class StoppingState implements VpnState {
    public static final StoppingState INSTANCE = new StoppingState();

    private StoppingState() {
    }

    @Override
    public String getKind() {
        return "stopping";
    }

    @Override
    public String toString() {
        return "Stopping";
    }
}
