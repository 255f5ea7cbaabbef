package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import java.lang.reflect.Method;
import java.util.List;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.JobSupportKt;
import kotlinx.coroutines.internal.OnUndeliveredElementKt;

/**
 * A fragment's view container (find a view by id, tells whether it has a view), plus the
 * AndroidX core and kotlinx.coroutines helpers and the diagnostics lookups reached through this
 * name.
 */
public abstract class ViewHost {

    /** The state a completing job returns while it still waits for its children. */
    public static final Object COMPLETING_PENDING = JobSupportKt.COMPLETING_WAITING_CHILDREN;

    public abstract View findView(int id);

    public abstract boolean isHostAvailable();

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return ContextCompat.registerReceiver(context, receiver, filter, flags);
    }

    /** The signature permission that guards a not-exported receiver before API 33. */
    public static String exportPermission(Context context) {
        return (String) hidden(ContextCompat.class, "obtainAndCheckReceiverPermission", context);
    }

    /** The shortcut change listeners declared in the manifest (ShortcutManagerCompat's own list). */
    public static List<?> shortcutListeners(Context context) {
        return (List<?>) hidden(ShortcutManagerCompat.class, "getShortcutInfoListeners", context);
    }

    public static Object shortcutSaver(Context context) {
        return hidden(ShortcutManagerCompat.class, "getShortcutInfoSaverInstance", context);
    }

    private static Object hidden(Class<?> owner, String name, Context context) {
        try {
            Method method = owner.getDeclaredMethod(name, Context.class);
            method.setAccessible(true);
            return method.invoke(null, context);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object unboxState(Object state) {
        return JobSupportKt.unboxState(state);
    }

    @SuppressWarnings("unchecked")
    public static void notifyUndelivered(RouteHook hook, Object element, CoroutineContext context) {
        OnUndeliveredElementKt.callUndeliveredElement((Function1) hook, element, context);
    }

    /**
     * The journal entry of the process that exited: same pid, started at or before the exit,
     * latest such start. Null when the journal has none.
     */
    public static VersionInfo findJournalEntry(List<?> journal, int pid, long timestamp) {
        VersionInfo found = null;
        for (Object item : journal) {
            VersionInfo entry = (VersionInfo) item;
            if (entry != null && entry.pid == pid && entry.startedAt <= timestamp
                    && (found == null || entry.startedAt > found.startedAt)) {
                found = entry;
            }
        }
        return found;
    }

    /**
     * The main thread's block of an ANR trace (from its `"main"` header to the next blank line),
     * summarised like any other text; "" when the trace has no main thread.
     */
    public static String summarizeAnrTrace(String trace, int maxLines, int maxChars) {
        int start = trace.startsWith("\"main\"") ? 0 : trace.indexOf("\n\"main\"");
        if (start < 0) {
            return "";
        }
        int end = trace.indexOf("\n\n", start + 1);
        String block = end < 0 ? trace.substring(start) : trace.substring(start, end);
        return DiagnosticsSupport.summarizeLines(block, maxLines, maxChars);
    }
}
