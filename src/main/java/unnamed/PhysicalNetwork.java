/*
 * Records a network together with its handle and the epoch it was published under. Equality and
 * hashing cover all three, so the same Network seen under a newer epoch or with another handle
 * counts as a different snapshot.
 */
package unnamed;

import android.net.Network;

/**
 * A usable physical network published under an epoch; its authority keys the sockets the core
 * binds to it.
 */
public final class PhysicalNetwork extends RouteSnapshot {
    public final Network network;
    public final long networkHandle;

    public PhysicalNetwork(AndroidRustSocketEpoch epoch, Network network, long networkHandle) {
        super(epoch);
        this.network = network;
        this.networkHandle = networkHandle;
    }

    /**
     * Each call builds a fresh key from the epoch and the handle alone; the Network object takes
     * no part in it.
     */
    public AndroidRustSocketAuthorityKey authority() {
        return new AndroidRustSocketAuthorityKey(epoch, networkHandle);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PhysicalNetwork other && epoch.equals(other.epoch) && network.equals(other.network)
                && networkHandle == other.networkHandle;
    }

    @Override
    public int hashCode() {
        // Folds the three hashes with multiplier 31, over the same fields that equals compares.
        return (epoch.hashCode() * 31 + network.hashCode()) * 31 + Long.hashCode(networkHandle);
    }

    @Override
    public String toString() {
        return "PhysicalNetwork(epoch=" + epoch + ", network=" + network + ", networkHandle=" + networkHandle + ")";
    }
}
