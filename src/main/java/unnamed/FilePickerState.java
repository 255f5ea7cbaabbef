package unnamed;

import android.content.Context;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two roles. As an instance: a customiser of the platform node built for an accessibility node
 * (the base adds nothing; subclasses set a class name or range info). As statics: the file picker's
 * lost-data state, guarded by INSTANCE.
 */
public class FilePickerState {
    public static final FilePickerState INSTANCE = new FilePickerState((byte) 0);

    public final byte kind;

    public FilePickerState(byte kind) {
        this.kind = kind;
    }

    public void onInitializeNodeInfo(AccessibilityNodeInfo info, AccessibleNode node) {
    }

    // File picker lost data, in preferences "flutter_file_picker_lost_data": "pending_request" holds
    // the arguments of a running pick, "lost_result" a result that found no reply attached.

    /** A pick was restored after the process died and its result is still to come. */
    public static boolean awaitingResult;
    /** A Dart call waiting for that result. */
    public static ReplyChannel pendingReply;

    public static void savePendingRequest(Context context, String fileType, int maxFiles, HashMap extensions) {
        try {
            String request = new JSONObject().put("fileType", fileType).put("maxFiles", maxFiles)
                    .put("allowedExtensions", new JSONObject(extensions == null ? new HashMap() : extensions)).toString();
            context.getSharedPreferences("flutter_file_picker_lost_data", Context.MODE_PRIVATE).edit()
                    .putString("pending_request", request).remove("lost_result").apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored pick arguments, or null when no pick was running. */
    public static RecoveredPickerData restore(Context context) {
        String stored = context.getSharedPreferences("flutter_file_picker_lost_data", Context.MODE_PRIVATE).getString("pending_request", null);
        if (stored == null) return null;
        try {
            JSONObject request = new JSONObject(stored);
            HashMap extensions = new HashMap();
            JSONObject allowed = request.getJSONObject("allowedExtensions");
            for (Iterator<String> keys = allowed.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extensions.put(key, allowed.getString(key));
            }
            return new RecoveredPickerData(request.getString("fileType"), request.getInt("maxFiles"), extensions);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Keeps picked files (without their bytes) as the lost result and drops the pending request. */
    public static void saveFiles(Context context, ArrayList<PickedFile> files) {
        try {
            JSONArray list = new JSONArray();
            for (PickedFile file : files) {
                list.put(new JSONObject().put("path", file.path).put("name", file.name).put("size", file.size)
                        .put("identifier", file.identifier));
            }
            context.getSharedPreferences("flutter_file_picker_lost_data", Context.MODE_PRIVATE).edit()
                    .putString("lost_result", new JSONObject().put("files", list).toString())
                    .remove("pending_request").apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lost result as the channel sends it ({"files": [...]} or the error), or null. */
    public static Object readLostResult(Context context) {
        String stored = context.getSharedPreferences("flutter_file_picker_lost_data", Context.MODE_PRIVATE).getString("lost_result", null);
        if (stored == null) return null;
        try {
            return toValue(new JSONObject(stored));
        } catch (JSONException e) {
            return null;
        }
    }

    private static Object toValue(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            HashMap map = new HashMap();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toValue(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            ArrayList list = new ArrayList();
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) list.add(toValue(array.get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
