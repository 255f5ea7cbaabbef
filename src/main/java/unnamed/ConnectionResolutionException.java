package unnamed;

public final class ConnectionResolutionException extends Exception {
    public final ConnectionResult connectionResult;

    public ConnectionResolutionException(ConnectionResult connectionResult) {
        // Requires a nonzero e and non-null f. Otherwise require fails before the field is set.
        ArgumentChecks.require("ResolvableConnectionException can only be created with a connection result containing a resolution.", (connectionResult.e == 0 || connectionResult.f == null) ? false : true);
        this.connectionResult = connectionResult;
    }
}
