/*
 * An exception that wraps a ConnectionResult which carries a resolution.
 */
package unnamed;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.Preconditions;

public final class ConnectionResolutionException extends Exception {
    public final ConnectionResult connectionResult;

    public ConnectionResolutionException(ConnectionResult connectionResult) {
        // Needs both a nonzero error code and a non-null resolution; if either is missing, the
        // argument check fails before the field is set.
        Preconditions.checkArgument((connectionResult.getErrorCode() == 0 || connectionResult.getResolution() == null) ? false : true, "ResolvableConnectionException can only be created with a connection result containing a resolution.");
        this.connectionResult = connectionResult;
    }
}
