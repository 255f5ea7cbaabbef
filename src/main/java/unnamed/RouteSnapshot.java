package unnamed;

/**
 * A route the service publishes under an epoch. A PhysicalNetwork carries a usable network;
 * any other snapshot means no usable physical network.
 */
public class RouteSnapshot {
    public final AndroidRustSocketEpoch epoch;

    public RouteSnapshot(AndroidRustSocketEpoch epoch) {
        this.epoch = epoch;
    }

    /**
     * Builds the snapshot of a monitor update for the owner of reloadEpoch. The update's sequence
     * becomes the network epoch and the socket epoch.
     */
    public static RouteSnapshot of(long reloadEpoch, RouteUpdate update) {
        AndroidRustSocketEpoch epoch = new AndroidRustSocketEpoch(reloadEpoch, update.sequence, update.sequence);
        if (update.network != null && update.handle != null && update.handle != 0L) {
            return new PhysicalNetwork(epoch, update.network, update.handle);
        }
        return new RouteSnapshot(epoch);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == RouteSnapshot.class && epoch.equals(((RouteSnapshot) o).epoch);
    }

    @Override
    public int hashCode() {
        return epoch.hashCode();
    }

    @Override
    public String toString() {
        return "RouteSnapshot(epoch=" + epoch + ", offline)";
    }
}
