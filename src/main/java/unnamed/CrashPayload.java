/*
 * Immutable value holding the fields of one crash report, with toJson producing the JSON object
 * that is written to disk. Each field is serialized under the key that has the same name.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** One crash report as written to crash-reports/<id>.json; listCrashReports reads the same keys. */
public final class CrashPayload {
    public final String kind;
    public final long timestampMs;
    public final String thread;
    public final String exception;
    public final String message;
    public final String stack;
    public final String fingerprint;
    public final String appVersion;
    public final String appBuild;
    public final int pid;

    /**
     * Nothing is checked here; a null string field is stored as given.
     */
    public CrashPayload(String kind, long timestampMs, String thread, String exception, String message, String stack,
            String fingerprint, String appVersion, String appBuild, int pid) {
        this.kind = kind;
        this.timestampMs = timestampMs;
        this.thread = thread;
        this.exception = exception;
        this.message = message;
        this.stack = stack;
        this.fingerprint = fingerprint;
        this.appVersion = appVersion;
        this.appBuild = appBuild;
        this.pid = pid;
    }

    /**
     * The ten keys mirror the field names exactly, so renaming a key here breaks the readers of
     * saved reports. With org.json, putting a null value removes the key, so a null message or
     * stack produces an object without that key rather than a JSON null.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("kind", kind)
                .put("timestampMs", timestampMs)
                .put("thread", thread)
                .put("exception", exception)
                .put("message", message)
                .put("stack", stack)
                .put("fingerprint", fingerprint)
                .put("appVersion", appVersion)
                .put("appBuild", appBuild)
                .put("pid", pid);
    }
}
