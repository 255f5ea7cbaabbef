package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Adapts replies between a method channel (PlatformViewHost) and its messenger. Kind 0 answers a
 * call from Dart: target is the messenger's reply, and each answer is encoded with the channel's
 * codec. Any other kind takes Dart's reply to invokeMethod: target is the caller's ReplyChannel,
 * which gets the decoded result or error, or notImplemented for an empty reply.
 */
public final class ReplyWrapper implements ReplyChannel, Messenger.Reply {
    public final PlatformViewHost channel;
    public final Object target;
    public final byte kind;

    public ReplyWrapper(PlatformViewHost channel, Object target, byte kind) {
        this.channel = channel;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void success(Object result) {
        ((Messenger.Reply) target).reply(((ChannelCodec) channel.third).serializeValue(result));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        ((Messenger.Reply) target).reply(((ChannelCodec) channel.third).encodeErrorWithDetails(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        ((Messenger.Reply) target).reply(null);
    }

    @Override
    public void reply(ByteBuffer reply) {
        ReplyChannel callback = (ReplyChannel) target;
        try {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            try {
                callback.success(((ChannelCodec) channel.third).decodeValue(reply));
            } catch (DefaultCallCodec.ReplyError e) {
                callback.error(e.code, e.getMessage(), e.details);
            }
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + channel.first, "Failed to handle method call result", e);
        }
    }
}
