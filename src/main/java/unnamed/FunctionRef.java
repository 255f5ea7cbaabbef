package unnamed;

import kotlin.Unit;

import st.nexoro.vpn.MainActivity;
import st.nexoro.vpn.NexoroVpnService;

/**
 * MainActivity's service listeners as function objects: kind 2 is handleVpnStatus (called with
 * the new state; handles the service's status snapshot), kind 1 handleVpnStats (a TrafficStats).
 * The service calls them on its own threads; each is handled on the main thread.
 */
public final class FunctionRef extends FunctionBase implements RouteHook {
    public final Object receiver;
    public final byte kind;

    public FunctionRef(int arity, Object receiver, Class owner, String name, String signature, int flags, byte kind) {
        super(arity, owner, name, signature, flags);
        this.receiver = receiver;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        MainActivity activity = (MainActivity) receiver;
        // The status listener gets the new state right after the service stores its snapshot,
        // so the snapshot is read here.
        Object event = kind == 2 ? NexoroVpnService.statusSnapshot : value;
        activity.mainHandler.post(new TaskRunnable(event, activity, kind == 2 ? (byte) 17 : (byte) 18));
        return Unit.INSTANCE;
    }
}
