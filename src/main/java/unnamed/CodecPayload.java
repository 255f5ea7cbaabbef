package unnamed;

import android.util.LongSparseArray;

import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * Four roles, each with its own constructor: a method call on a channel (method and arguments),
 * the result of a regex match (its group values), the shared motion event tracker (events by id,
 * ids in order), and the VPN service's power tracker.
 */
public final class CodecPayload {
    /** The motion event tracker that every TouchEventEncoder shares. */
    public static CodecPayload shared;

    public final Object method;
    public final Object arguments;
    public final Object events;
    public final Object pending;
    private final Matcher matcher;

    public CodecPayload(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
        this.events = null;
        this.pending = null;
        this.matcher = null;
    }

    /** A match of matcher over input; matcher must have matched and not be reused. */
    public CodecPayload(Matcher matcher, CharSequence input) {
        this.method = null;
        this.arguments = null;
        this.events = null;
        this.pending = null;
        this.matcher = matcher;
    }

    /**
     * The VPN service's power tracker: whether the screen was last seen on and whether the device
     * was last seen idle (null before the first look).
     */
    public Boolean screenOnSeen;
    public Boolean powerRestricted;

    public CodecPayload() {
        this.method = null;
        this.arguments = null;
        this.events = null;
        this.pending = null;
        this.matcher = null;
    }

    /**
     * Power tracker: records the current screen and idle state and gives the transition that
     * should wake the VPN owner: SCREEN_ON when the screen came on, DEVICE_IDLE_EXIT when the
     * device left idle mode, null otherwise (also on the first look).
     */
    public synchronized ScreenEvent update(boolean interactive, boolean idle) {
        Boolean wasOn = screenOnSeen;
        Boolean wasIdle = powerRestricted;
        screenOnSeen = interactive;
        powerRestricted = idle;
        if (interactive && Boolean.FALSE.equals(wasOn)) {
            return ScreenEvent.SCREEN_ON;
        }
        if (!idle && Boolean.TRUE.equals(wasIdle)) {
            return ScreenEvent.DEVICE_IDLE_EXIT;
        }
        return null;
    }

    /** The motion event tracker (kind 26): copies of tracked events by id, and the ids in order. */
    public CodecPayload(byte kind) {
        this.method = null;
        this.arguments = null;
        this.events = new LongSparseArray<>();
        this.pending = new PriorityQueue<Long>();
        this.matcher = null;
    }

    /**
     * The argument under key when the arguments are a Map or a JSONObject; null when there are no
     * arguments. Other arguments throw ClassCastException.
     */
    public Object argument(String key) {
        Object args = this.arguments;
        if (args == null) {
            return null;
        }
        if (args instanceof Map) {
            return ((Map) args).get(key);
        }
        if (args instanceof JSONObject) {
            return ((JSONObject) args).opt(key);
        }
        throw new ClassCastException();
    }

    /** Every group of the match (group 0 first); a group that took no part is "". */
    public List<String> groupValues() {
        return new SnapshotList(this.matcher);
    }
}
