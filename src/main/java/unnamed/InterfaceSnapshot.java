/*
 * An immutable record of one network's interface: every field is set once in the constructor, and
 * equality and hashing cover all ten fields, so two snapshots match only when nothing about the
 * interface has changed.
 */
package unnamed;

import android.net.Network;

import java.util.List;
import java.util.Objects;

/** What the monitor knows about the interface of one network. flags are OsConstants.IFF_*. */
public final class InterfaceSnapshot {
    public final Network network;
    public final String interfaceName;
    public final int javaIndex;
    public final boolean expensive;
    public final int transportType;
    public final int mtu;
    public final List addresses;
    public final List dnsServers;
    public final List routes;
    public final int flags;

    public InterfaceSnapshot(Network network, String interfaceName, int javaIndex, boolean expensive, int transportType,
            int mtu, List addresses, List dnsServers, List routes, int flags) {
        this.network = network;
        this.interfaceName = interfaceName;
        this.javaIndex = javaIndex;
        this.expensive = expensive;
        this.transportType = transportType;
        this.mtu = mtu;
        this.addresses = addresses;
        this.dnsServers = dnsServers;
        this.routes = routes;
        this.flags = flags;
    }

    @Override
    public boolean equals(Object o) {
        // This snapshot's reference fields are dereferenced without null checks, so network,
        // interfaceName and the three lists are expected to be non-null; list equality compares
        // elements in order.
        return o instanceof InterfaceSnapshot other && network.equals(other.network)
                && interfaceName.equals(other.interfaceName) && javaIndex == other.javaIndex
                && expensive == other.expensive && transportType == other.transportType && mtu == other.mtu
                && addresses.equals(other.addresses) && dnsServers.equals(other.dnsServers)
                && routes.equals(other.routes) && flags == other.flags;
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal snapshots always have equal
        // hashes.
        return Objects.hash(network, interfaceName, javaIndex, expensive, transportType, mtu, addresses, dnsServers, routes, flags);
    }

    @Override
    public String toString() {
        // Leaves out the address, DNS and route lists, so two snapshots that differ only there
        // print alike.
        return "InterfaceSnapshot(network=" + network + ", interfaceName=" + interfaceName + ", javaIndex=" + javaIndex
                + ", expensive=" + expensive + ", transportType=" + transportType + ", mtu=" + mtu + ", flags=" + flags + ")";
    }
}
