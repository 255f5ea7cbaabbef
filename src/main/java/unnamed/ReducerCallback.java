package unnamed;

import st.nexoro.vpn.NexoroVpnService;

/** Applies a status transition of one session (kind 1): publishes next for owner. */
public final class ReducerCallback {
    public final VpnState next;
    public final OwnerToken owner;
    public final NexoroVpnService service;
    public final byte kind;

    public ReducerCallback(VpnState next, OwnerToken owner, NexoroVpnService service, byte kind) {
        this.next = next;
        this.owner = owner;
        this.service = service;
        this.kind = kind;
    }

    public void dispatch() {
        StatusBroadcaster.publishStatus(service, owner, next);
    }
}
