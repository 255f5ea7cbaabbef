package unnamed;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Counters of one native core owner. latencyMs is -1 when unknown, routeCandidate -1 when no
 * candidate is selected, and paths is null when the core reports none.
 */
public final class CoreStats {
    public final long receivedBytes;
    public final long sentBytes;
    public final long activeFlows;
    public final long latencyMs;
    public final long lossPermille;
    public final int routeCandidate;
    public final List<Long> paths;

    public CoreStats(long receivedBytes, long sentBytes, long activeFlows, long latencyMs, long lossPermille,
            int routeCandidate, List<Long> paths) {
        this.receivedBytes = receivedBytes;
        this.sentBytes = sentBytes;
        this.activeFlows = activeFlows;
        this.latencyMs = latencyMs;
        this.lossPermille = lossPermille;
        this.routeCandidate = routeCandidate;
        this.paths = paths;
    }

    /**
     * Wire format, big-endian: received, sent, active flows, latency ms, loss per mille (five
     * longs), route candidate (int), path count (int, -1 for none) and that many longs (bytes per
     * path). Null input, a short or trailing buffer, or a negative counter gives null.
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
            long latency = buffer.getLong();
            long loss = buffer.getLong();
            int candidate = buffer.getInt();
            int count = buffer.getInt();
            if (received < 0 || sent < 0 || flows < 0 || latency < -1 || loss < 0 || candidate < -1 || count < -1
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
            return new CoreStats(received, sent, flows, latency, loss, candidate, paths);
        } catch (BufferUnderflowException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CoreStats other && receivedBytes == other.receivedBytes && sentBytes == other.sentBytes
                && activeFlows == other.activeFlows && latencyMs == other.latencyMs
                && lossPermille == other.lossPermille && routeCandidate == other.routeCandidate
                && java.util.Objects.equals(paths, other.paths);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(receivedBytes, sentBytes, activeFlows, latencyMs, lossPermille, routeCandidate, paths);
    }

    @Override
    public String toString() {
        return "CoreStats(receivedBytes=" + receivedBytes + ", sentBytes=" + sentBytes + ", activeFlows=" + activeFlows
                + ", latencyMs=" + latencyMs + ", lossPermille=" + lossPermille + ", routeCandidate=" + routeCandidate
                + ", paths=" + paths + ")";
    }
}
