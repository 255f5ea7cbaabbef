package unnamed;

/** The first physical network's transport type and whether it holds a global IPv6 address. */
public final class PhysicalNetworkInfo {
    public final String type;
    public final boolean hasGlobalIpv6;

    public PhysicalNetworkInfo(String type, boolean hasGlobalIpv6) {
        this.type = type;
        this.hasGlobalIpv6 = hasGlobalIpv6;
    }
}
