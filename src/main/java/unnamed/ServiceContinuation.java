package unnamed;

import st.nexoro.vpn.NexoroVpnService;

public final class ServiceContinuation extends ContinuationBase {
    public final NexoroVpnService service;
    public OwnerToken stateHolder;
    public Result2 step;
    public Object result;
    public int label;

    public ServiceContinuation(NexoroVpnService service, ContinuationBase completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit in label marks the call as a resumption. Then cleanupStaleConfig is
        // re-entered with this continuation.
        this.label |= Integer.MIN_VALUE;
        VpnServiceCompanion helper = NexoroVpnService.Companion;
        return this.service.cleanupStaleConfig(null, null, null, this);
    }
}
