package unnamed;

import com.google.android.gms.common.ConnectionResult;

/** Told the outcome of a connection attempt to a Play services client (its failure result). */
public interface FrameResolver {
    void onConnectionOutcome(ConnectionResult outcome);
}
