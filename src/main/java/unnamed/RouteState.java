package unnamed;

import android.net.Network;

/**
 * The physical network the route monitor last published (network with its handle, or with the
 * reason its handle is missing) and the numbering of its updates. Guarded by this object.
 */
public final class RouteState {
    public long sequence;
    public Network network;
    public boolean published;
    public Long handle;
    public NetworkHandleError error;
    public RouteUpdate lastUpdate;

    public synchronized RouteUpdate buildUpdate(long monitorGeneration, Network network, Long handle) {
        return publish(monitorGeneration, network, handle, null);
    }

    public synchronized RouteUpdate buildErrorUpdate(long monitorGeneration, Network network, NetworkHandleError error) {
        return publish(monitorGeneration, network, null, error);
    }

    private RouteUpdate publish(long monitorGeneration, Network network, Long handle, NetworkHandleError error) {
        this.sequence += 1;
        this.network = network;
        this.handle = handle;
        this.error = error;
        this.published = true;
        this.lastUpdate = new RouteUpdate(monitorGeneration, sequence, network, handle, error);
        return lastUpdate;
    }
}
