/*
 * Immutable value that holds an interface name, an MTU and lists of addresses, DNS servers and
 * routes, with equality, hashing and a text form over all five fields.
 */
package unnamed;

import java.util.List;

public final class CallbackLinkProperties {
    public final int mtu;
    public final List addresses;
    public final List dnsServers;
    public final List routes;
    public final String interfaceName;

    public CallbackLinkProperties(String interfaceName, int mtu, List addresses, List dnsServers, List routes) {
        this.interfaceName = interfaceName;
        this.mtu = mtu;
        this.addresses = addresses;
        this.dnsServers = dnsServers;
        this.routes = routes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CallbackLinkProperties) {
                CallbackLinkProperties other = (CallbackLinkProperties) obj;
                // The name may be null and is compared null-safely; the lists are compared with
                // equals, so they must be non-null.
                if (SharedHelpers.bothNullOrEqual(this.interfaceName, other.interfaceName) && this.mtu == other.mtu && this.addresses.equals(other.addresses) && this.dnsServers.equals(other.dnsServers) && this.routes.equals(other.routes)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String str = this.interfaceName;
        // Starts from the name's hash (0 for null) times 31 and mixes in the MTU through
        // ResultUtils.mixHash. It then folds in addresses, DNS servers and routes, multiplying by
        // 31 before each, so objects that are equal hash equally.
        return this.routes.hashCode() + ((this.dnsServers.hashCode() + ((this.addresses.hashCode() + ResultUtils.mixHash(this.mtu, (str == null ? 0 : str.hashCode()) * 31, 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "CallbackLinkProperties(interfaceName=" + this.interfaceName + ", mtu=" + this.mtu + ", addresses=" + this.addresses + ", dnsServers=" + this.dnsServers + ", routes=" + this.routes + ')';
    }
}
