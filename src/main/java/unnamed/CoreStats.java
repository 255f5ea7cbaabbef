package unnamed;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Counters of one native core owner: bytes received and sent, active flows, the milliseconds
 * the owner has protected traffic (-1 when unknown), the route latency (0 when unknown), the
 * selected route candidate (-1 for none) and per-path byte counts (null when none reported).
 */
public final class CoreStats {
    public final long receivedBytes;
    public final long sentBytes;
    public final long activeFlows;
    public final long protectedMillis;
    public final long latencyMs;
    public final int routeCandidate;
    public final List<Long> paths;

    public CoreStats(long receivedBytes, long sentBytes, long activeFlows, long protectedMillis, long latencyMs,
            int routeCandidate, List<Long> paths) {
        this.receivedBytes = receivedBytes;
        this.sentBytes = sentBytes;
        this.activeFlows = activeFlows;
        this.protectedMillis = protectedMillis;
        this.latencyMs = latencyMs;
        this.routeCandidate = routeCandidate;
        this.paths = paths;
    }

    /**
     * Wire format, big-endian: received, sent, active flows, protected ms, latency ms (five longs),
     * route candidate (int), path count (int, -1 for none) and that many longs (bytes per path).
     * Null input, a short or trailing buffer, or a negative counter gives null.
     */
    public static CoreStats decode(byte[] encoded) {
        if (encoded == null || encoded.length < 48) {
            return null;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(encoded);
            long received = buffer.getLong();
            long sent = buffer.getLong();
            long flows = buffer.getLong();
            long protectedMs = buffer.getLong();
            long latency = buffer.getLong();
            int candidate = buffer.getInt();
            int count = buffer.getInt();
            if (received < 0 || sent < 0 || flows < 0 || protectedMs < -1 || latency < 0 || candidate < -1 || count < -1
                    || buffer.remaining() != (count < 0 ? 0 : count * 8)) {
                return null;
            }
            List<Long> paths = null;
            if (count >= 0) {
                ArrayList<Long> list = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    list.add(buffer.getLong());
                }
                paths = Collections.unmodifiableList(list);
            }
            return new CoreStats(received, sent, flows, protectedMs, latency, candidate, paths);
        } catch (BufferUnderflowException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CoreStats other && receivedBytes == other.receivedBytes && sentBytes == other.sentBytes
                && activeFlows == other.activeFlows && protectedMillis == other.protectedMillis
                && latencyMs == other.latencyMs && routeCandidate == other.routeCandidate
                && java.util.Objects.equals(paths, other.paths);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(receivedBytes, sentBytes, activeFlows, protectedMillis, latencyMs, routeCandidate, paths);
    }

    @Override
    public String toString() {
        return "CoreStats(receivedBytes=" + receivedBytes + ", sentBytes=" + sentBytes + ", activeFlows=" + activeFlows
                + ", protectedMillis=" + protectedMillis + ", latencyMs=" + latencyMs + ", routeCandidate=" + routeCandidate
                + ", paths=" + paths + ")";
    }
}
