package unnamed;

import st.nexoro.vpn.NexoroVpnService;

/**
 * Holds state for resuming applyStickyConfig after suspension.
 */
public final class ServiceContinuation2 extends ContinuationBase {
    public OwnerToken token;
    public StartRecord record;
    public ServiceSnapshot snapshot;
    public Object result;
    public int label;
    public final NexoroVpnService service;

    public ServiceContinuation2(NexoroVpnService service, ContinuationBase completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit in label marks this call as a resumption carrying a result, not a fresh
        // call.
        this.label |= Integer.MIN_VALUE;
        NexoroVpnHelper helper = NexoroVpnService.platformHelper;
        return this.service.applyStickyConfig(null, null, this);
    }
}
