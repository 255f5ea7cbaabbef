/*
 * Suspension state for the VPN service's dropFreshMarker suspend call; the fields keep its locals
 * and step label across suspensions. invokeSuspend stores the resumed result and sets the label's
 * sign bit, which tells dropFreshMarker it is resuming this continuation rather than starting
 * afresh.
 */
package unnamed;

import kotlinx.coroutines.sync.Mutex;

import st.nexoro.vpn.NexoroVpnService;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ServiceContinuation extends ContinuationImpl {
    public final NexoroVpnService service;
    public OwnerToken stateHolder;
    public Mutex step;
    public Object result;
    public int label;

    public ServiceContinuation(NexoroVpnService service, ContinuationImpl completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.service.dropFreshMarker(null, null, null, this);
    }
}
