package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** One running `nexoro/vpn` command: its reply, the callback for a failed reply, and whether it replied. */
public final class VpnCommand {
    public final ReplyChannel replyChannel;
    public final VpnCommandCallback callback;
    public final AtomicBoolean completed = new AtomicBoolean(false);

    public VpnCommand(ReplyChannel replyChannel, VpnCommandCallback callback) {
        this.replyChannel = replyChannel;
        this.callback = callback;
    }
}
