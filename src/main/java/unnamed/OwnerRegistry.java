package unnamed;

import st.nexoro.vpn.NexoroVpnService;

/**
 * Process-wide record of the service instance that owns the VPN (value) and the newest session
 * ever accepted (token). Read and written under this object's monitor.
 */
public final class OwnerRegistry {
    public NetworkRecord value;
    public OwnerToken token;

    public synchronized boolean isOwner(NexoroVpnService service, OwnerToken session) {
        NetworkRecord current = value;
        return current != null && current.service == service && current.token.equals(session);
    }
}
