package unnamed;

import java.util.HashMap;
import java.util.Map;

/** A connected client with its registered listeners, keyed by listener key. */
public abstract class ConnectedClient {
    public final Map slot = new HashMap();
    public TunnelController client;

    public abstract void notifyListener();
}
