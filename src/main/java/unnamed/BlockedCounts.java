package unnamed;

/**
 * Packets the core dropped for one lifecycle generation: UDP and IPv6. Both are never negative.
 */
public final class BlockedCounts {
    public final long udp;
    public final long ipv6;

    public BlockedCounts(long udp, long ipv6) {
        this.udp = udp;
        this.ipv6 = ipv6;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockedCounts other && udp == other.udp && ipv6 == other.ipv6;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(udp) * 31 + Long.hashCode(ipv6);
    }

    @Override
    public String toString() {
        return "BlockedCounts(udp=" + udp + ", ipv6=" + ipv6 + ")";
    }
}
