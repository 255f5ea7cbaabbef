package unnamed;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.Map;

/** Opening system screens from the device channel. */
public final class PlatformIntents {
    private PlatformIntents() {
    }

    /** Starts the screen in a new task; false when Android refuses it (not found, not exported). */
    public static boolean canHandle(Context context, Intent intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Error details naming the exception's class. */
    public static Map errorDetails(Throwable t) {
        return Collections.singletonMap("exception", t.getClass().getSimpleName());
    }
}
