package unnamed;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public final class Descriptors {
    private Descriptors() {
    }

    /** Closes a tunnel descriptor the service still owns; a failed close is only logged. */
    public static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException | RuntimeException e) {
            Log.w("NexoroVpn", "TUN descriptor close failed", e);
        }
    }
}
