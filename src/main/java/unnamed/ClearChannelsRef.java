/*
 * Takes no arguments and casts the stored receiver to MainActivity, so any other receiver throws
 * ClassCastException. It detaches each of the four channels that is present and skips the ones
 * that are null, then clears the channel fields and the session, and returns Unit.
 */
package unnamed;

import kotlin.Unit;

import st.nexoro.vpn.MainActivity;

/**
 * MainActivity::clearFlutterChannels as a function object (kind 0): takes the handlers off the
 * vpn, event, device and passkey channels and drops the event sink.
 */
public final class ClearChannelsRef extends FunctionBase implements Action {
    public final Object receiver;
    public final byte kind;

    public ClearChannelsRef(int arity, Object receiver, Class owner, String name, String signature, int flags, byte kind) {
        super(arity, owner, name, signature, flags);
        this.receiver = receiver;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        MainActivity activity = (MainActivity) receiver;
        PlatformViewHost vpn = activity.vpnChannel;
        if (vpn != null) {
            vpn.setHandler(null);
        }
        EventChannelHost events = activity.vpnEventChannel;
        if (events != null) {
            events.setStreamHandler(null);
        }
        PlatformViewHost device = activity.deviceChannel;
        if (device != null) {
            device.setHandler(null);
        }
        PlatformViewHost passkey = activity.passkeyChannel;
        if (passkey != null) {
            passkey.setHandler(null);
        }
        // The fields are cleared only after every handler is detached. Clearing them first would
        // lose the references that are needed to remove the handlers.
        activity.vpnChannel = null;
        activity.vpnEventChannel = null;
        activity.deviceChannel = null;
        activity.passkeyChannel = null;
        activity.session = null;
        return Unit.INSTANCE;
    }
}
