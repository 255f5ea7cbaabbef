/*
 * Handles messages by checking Google Play services availability against the version code of the
 * client library. When the check returns one of a few codes, it posts an error notification, with
 * a resolution PendingIntent if one can be built. Only message code 1 triggers this work.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

public final class ApiAvailabilityHandler extends HandlerBase {
    public final ApiAvailability apiAvailability;
    public final Context appContext;

    public ApiAvailabilityHandler(ApiAvailability apiAvailability, Context context) {
        // Uses the calling thread's Looper when it has one and falls back to the main Looper
        // otherwise, so the handler can be built on any thread.
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper(), (byte) 0);
        this.apiAvailability = apiAvailability;
        // Keeps the application context, so messages handled later do not depend on the lifetime
        // of the context that was passed in.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message message) {
        int code = message.what;
        if (code != 1) {
            Log.w("GoogleApiAvailability", "Don't know how to handle this message: " + code);
            return;
        }
        int minVersion = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        Context context = this.appContext;
        int availabilityCode = apiAvailability.checkApiAvailability(context, minVersion);
        // Only results 1, 2, 3 and 9 post a notification; any other result is silently ignored.
        if (availabilityCode == 1 || availabilityCode == 2 || availabilityCode == 3 || availabilityCode == 9) {
            Intent intent =
                    apiAvailability.getErrorResolutionIntent(context, availabilityCode, "n");
            // When no resolution intent exists, the notification is posted with a null
            // PendingIntent.
            apiAvailability.showErrorNotification(
                    context,
                    availabilityCode,
                    intent == null ? null : PendingIntent.getActivity(context, 0, intent, 201326592));
        }
    }
}
