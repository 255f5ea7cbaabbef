package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * The binary handler behind a method channel (kind 25): decodes each message with the channel's
 * codec and hands the call to the channel's call handler; the answer goes back encoded, and a
 * handler that throws answers with an "error" envelope.
 */
public final class Envelope implements Messenger.Handler {
    public final PlatformViewHost channel;
    public final CallHandler handler;
    public final byte kind;

    public Envelope(PlatformViewHost channel, CallHandler handler, byte kind) {
        this.channel = channel;
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public void onMessage(ByteBuffer message, Messenger.Reply reply) {
        ChannelCodec codec = (ChannelCodec) channel.third;
        try {
            handler.onMethodCall(codec.decodeRequest(message), new ReplyWrapper(channel, reply, (byte) 0));
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + channel.first, "Failed to handle method call", e);
            reply.reply(codec.encodeErrorWithDetails("error", e.getMessage(), e));
        }
    }
}
