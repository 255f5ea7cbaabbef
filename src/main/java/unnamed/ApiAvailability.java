package unnamed;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

/** Play services availability under the names ApiAvailabilityHandler calls. */
public class ApiAvailability extends GoogleApiAvailability {
    public int checkApiAvailability(Context context, int minVersion) {
        return isGooglePlayServicesAvailable(context, minVersion);
    }

    /** The library builds the same resolution intent itself, so the one passed is not needed. */
    public void showErrorNotification(Context context, int errorCode, PendingIntent resolution) {
        showErrorNotification(context, errorCode);
    }
}
