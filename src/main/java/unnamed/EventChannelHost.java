package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An event channel (Flutter's EventChannel): Dart's "listen" opens a stream, whose sink the stream
 * handler gets, and "cancel" closes it; events go to Dart as success envelopes. The instance that
 * injector() returns holds the process's Flutter loader instead (Flutter's FlutterInjector).
 */
public final class EventChannelHost implements Messenger.Handler {
    private static EventChannelHost injector;

    public final Messenger messenger;
    public final String name;
    public final Object loader;
    public final AtomicReference<SessionHandle> activeSink = new AtomicReference<>();
    private NexoroAndroidCallbacks handler;

    public EventChannelHost(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
        this.loader = null;
    }

    private EventChannelHost(FlutterLoaderState loader) {
        this.messenger = null;
        this.name = null;
        this.loader = loader;
    }

    public static synchronized EventChannelHost injector() {
        if (injector == null) {
            injector = new EventChannelHost(new FlutterLoaderState());
        }
        return injector;
    }

    /** A null handler clears the channel; Dart's later listen calls then get no answer. */
    public void setStreamHandler(NexoroAndroidCallbacks handler) {
        this.handler = handler;
        messenger.setHandler(name, handler == null ? null : this);
    }

    @Override
    public void onMessage(ByteBuffer message, Messenger.Reply reply) {
        ChannelCodec codec = DefaultCallCodec.INSTANCE;
        CodecPayload call = codec.decodeRequest(message);
        if ("listen".equals(call.method)) {
            SessionHandle sink = new SessionHandle(this);
            // A second listen replaces the open stream: the old one is cancelled first.
            if (activeSink.getAndSet(sink) != null) {
                try {
                    handler.onCancel(null);
                } catch (RuntimeException e) {
                    Log.e("EventChannel#" + name, "Failed to close existing event stream", e);
                }
            }
            try {
                handler.onListen(call.arguments, sink);
                reply.reply(codec.serializeValue(null));
            } catch (RuntimeException e) {
                activeSink.compareAndSet(sink, null);
                Log.e("EventChannel#" + name, "Failed to open event stream", e);
                reply.reply(codec.encodeErrorWithDetails("error", e.getMessage(), null));
            }
        } else if ("cancel".equals(call.method)) {
            if (activeSink.getAndSet(null) == null) {
                reply.reply(codec.encodeErrorWithDetails("error", "No active stream to cancel", null));
                return;
            }
            try {
                handler.onCancel(call.arguments);
                reply.reply(codec.serializeValue(null));
            } catch (RuntimeException e) {
                Log.e("EventChannel#" + name, "Failed to close event stream", e);
                reply.reply(codec.encodeErrorWithDetails("error", e.getMessage(), null));
            }
        } else {
            reply.reply(null);
        }
    }
}
