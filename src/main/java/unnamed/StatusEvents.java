package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** The maps sent on nexoro/vpn/events for a status or stats sample, and an error state's details. */
public final class StatusEvents {
    private StatusEvents() {
    }

    /** {"type": "status", "status": kind} plus the error's details in the error state. */
    public static Map toStatusEvent(StatusSnapshot snapshot) {
        VpnState state = snapshot.status;
        Map event = new LinkedHashMap();
        event.put("type", "status");
        event.put("status", state.getKind());
        if (state instanceof RendererError) {
            event.putAll(errorDetails((RendererError) state));
        }
        return event;
    }

    /** {"type": "stats"}: speeds in bytes per second and the core's counters for the sample. */
    public static Map toStatsEvent(TrafficStats sample) {
        CoreStats stats = sample.stats;
        Map event = new LinkedHashMap();
        event.put("type", "stats");
        event.put("downloadBps", sample.downloaded);
        event.put("uploadBps", sample.uploaded);
        event.put("receivedBytes", stats.receivedBytes);
        event.put("sentBytes", stats.sentBytes);
        event.put("activeFlows", stats.activeFlows);
        event.put("latencyMs", stats.latencyMs);
        event.put("route", sample.route);
        return event;
    }

    /** The stage and whichever of message, nativeCode, refusal and exception are set. */
    public static Map errorDetails(RendererError error) {
        Map details = new LinkedHashMap();
        details.put("stage", error.stage.wireName);
        if (error.message != null) {
            details.put("message", error.message);
        }
        if (error.nativeCode != null) {
            details.put("nativeCode", error.nativeCode);
        }
        if (error.refusal != null) {
            details.put("refusal", error.refusal);
        }
        if (error.exception != null) {
            details.put("exception", error.exception);
        }
        return details;
    }
}
