package unnamed;

import st.nexoro.vpn.NexoroVpnService;

/** The owner registry's entry: which service instance owns the VPN, under which session. */
public final class NetworkRecord {
    public final NexoroVpnService service;
    public final OwnerToken token;

    public NetworkRecord(NexoroVpnService service, OwnerToken token) {
        this.service = service;
        this.token = token;
    }
}
