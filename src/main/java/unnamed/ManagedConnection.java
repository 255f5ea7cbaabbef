package unnamed;

import com.google.android.gms.common.ConnectionResult;

/** A client connection kept by ConnectionManager; told when connecting failed. */
public interface ManagedConnection {
    void onFailure(ConnectionResult outcome);
}
