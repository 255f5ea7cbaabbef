/*
 * Bundles a chosen network, its interface snapshot and a list of fallback interfaces as a value:
 * equality, hashing and the string form all cover the three fields.
 */
package unnamed;

import android.net.Network;

import java.util.List;
import java.util.Objects;

/** The chosen physical network with its interface, and the other interfaces as fallbacks. */
public final class PhysicalRoute {
    public final Network network;
    public final InterfaceSnapshot snapshot;
    /**
     * The list is stored as passed, so later changes by its owner show through and change equals
     * and hashCode.
     */
    public final List<InterfaceSnapshot> fallbacks;

    public PhysicalRoute(Network network, InterfaceSnapshot snapshot, List<InterfaceSnapshot> fallbacks) {
        this.network = network;
        this.snapshot = snapshot;
        this.fallbacks = fallbacks;
    }

    @Override
    public boolean equals(Object o) {
        // Fallback lists compare element by element in order, so the same interfaces in another
        // order make two routes unequal.
        return o instanceof PhysicalRoute other && network.equals(other.network) && snapshot.equals(other.snapshot)
                && fallbacks.equals(other.fallbacks);
    }

    @Override
    public int hashCode() {
        return Objects.hash(network, snapshot, fallbacks);
    }

    @Override
    public String toString() {
        return "PhysicalRoute(network=" + network + ", snapshot=" + snapshot + ", fallbacks=" + fallbacks + ")";
    }
}
