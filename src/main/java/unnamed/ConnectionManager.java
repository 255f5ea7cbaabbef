package unnamed;

import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Play services' client connection manager: live connections by client key, and their handler thread. */
public final class ConnectionManager {
    public final Map<ClientKey, ManagedConnection> connections = new ConcurrentHashMap<>();
    public final Handler handler;

    public ConnectionManager(Handler handler) {
        this.handler = handler;
    }
}
