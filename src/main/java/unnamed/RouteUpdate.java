package unnamed;

import android.net.Network;

/**
 * What the network monitor chose for one monitor generation: a network with its handle, a
 * network whose handle could not be read (error set), or no network. sequence numbers the
 * updates of the monitor and is always positive.
 */
public final class RouteUpdate {
    public final long monitorGeneration;
    public final long sequence;
    public final Network network;
    public final Long handle;
    public final NetworkHandleError error;

    public RouteUpdate(long monitorGeneration, long sequence, Network network, Long handle, NetworkHandleError error) {
        this.monitorGeneration = monitorGeneration;
        this.sequence = sequence;
        this.network = network;
        this.handle = handle;
        this.error = error;
    }

    @Override
    public String toString() {
        return "RouteUpdate(monitorGeneration=" + monitorGeneration + ", sequence=" + sequence + ", network=" + network
                + ", handle=" + handle + ", error=" + error + ")";
    }
}
