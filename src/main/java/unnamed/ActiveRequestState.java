package unnamed;

import android.net.Network;

import java.util.LinkedHashSet;

import kotlin.jvm.internal.Intrinsics;

/**
 * The network request of one monitor generation: the networks it was given, the preferred
 * (default) network, and the route last published. Every method locks this object; stop() bumps
 * the generation so that work of an older generation finds itself stale.
 */
public final class ActiveRequestState {
    public long generation;
    public final LinkedHashSet<Network> networks = new LinkedHashSet<>();
    public Network preferredNetwork;
    public PhysicalRoute currentRoute;
    public boolean routePublished;

    public synchronized boolean isCurrent(long requestGeneration) {
        return generation == requestGeneration;
    }

    public synchronized boolean isCurrentNetwork(long requestGeneration, Network network) {
        return generation == requestGeneration && networks.contains(network);
    }

    public synchronized boolean owns(long requestGeneration, Network network) {
        return isCurrentNetwork(requestGeneration, network);
    }

    /** Records a network the platform made available; the default network becomes preferred. */
    public synchronized void admit(long requestGeneration, Network network, boolean preferred) {
        if (generation != requestGeneration) {
            return;
        }
        networks.add(network);
        if (preferred) {
            preferredNetwork = network;
        }
    }

    /** Drops a network of the current generation and runs onReleased once it is gone. */
    public synchronized void release(long requestGeneration, Network network, Action onReleased) {
        if (generation != requestGeneration || !networks.remove(network)) {
            return;
        }
        if (network.equals(preferredNetwork)) {
            preferredNetwork = null;
        }
        onReleased.invoke();
    }

    /** Builds and applies the inventory for this generation, or gives null when stale. */
    public synchronized Object inventoryFor(long requestGeneration, Action factory) {
        return generation == requestGeneration ? factory.invoke() : null;
    }

    /** Records a new route; false when stale or when the same route is already published. */
    public synchronized boolean updateRoute(long requestGeneration, PhysicalRoute route) {
        if (generation != requestGeneration || (routePublished && Intrinsics.areEqual(currentRoute, route))) {
            return false;
        }
        currentRoute = route;
        routePublished = true;
        return true;
    }
}
