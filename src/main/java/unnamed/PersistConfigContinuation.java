/*
 * Saves the locals and resume point of the VPN service's persistConfig coroutine and, on
 * resumption, stores the incoming result and re-enters persistConfig with itself.
 */
package unnamed;

import st.nexoro.vpn.NexoroVpnService;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds state for resuming persistConfig after suspension.
 */
public final class PersistConfigContinuation extends ContinuationImpl {
    public OwnerToken token;
    public StartRecord record;
    public LiveRoute snapshot;
    public Object result;
    public int label;
    public final NexoroVpnService service;

    public PersistConfigContinuation(NexoroVpnService service, ContinuationImpl completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit of label marks this call as a resumption, so persistConfig
        // continues from the saved label instead of starting anew.
        this.label |= Integer.MIN_VALUE;
        // Both arguments are null; the fields of this object carry what the resumed call needs.
        return this.service.persistConfig(null, null, this);
    }
}
