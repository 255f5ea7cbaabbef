package unnamed;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Small shared holders: a frozen flag (DataStore preferences), the per-network entry map of the
 * route monitor (kind 4), and the listener slot of a Play services client callback.
 */
public final class SidecarState {
    public final Object value;
    public final Object entries;
    public Object listener;

    public SidecarState(boolean frozen) {
        this.value = new AtomicBoolean(frozen);
        this.entries = null;
    }

    public SidecarState(byte kind) {
        this.value = null;
        this.entries = kind == 4 ? new LinkedHashMap<>() : null;
    }

    /**
     * Route monitor (kind 4): keeps the newest capabilities (kind 0) and link-properties (kind 1)
     * callback of a network the request does not own yet, until forgetNetwork drops it.
     */
    public void dispatch(DeferredCallback callback, Object network) {
        LinkedHashMap<Object, DeferredCallback[]> map = (LinkedHashMap<Object, DeferredCallback[]>) entries;
        DeferredCallback[] slots = map.get(network);
        if (slots == null) {
            slots = new DeferredCallback[2];
            map.put(network, slots);
        }
        slots[callback.kind] = callback;
    }
}
