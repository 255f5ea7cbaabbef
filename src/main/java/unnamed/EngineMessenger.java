/*
 * Two concurrent maps hold the shared state: handlers by channel, and callbacks waiting for Dart's
 * replies, keyed by ids from a counter. The constructor registers the messenger with the JNI
 * bridge, so incoming messages and responses arrive here from then on.
 */
package unnamed;

import android.util.Log;

import io.flutter.embedding.engine.FlutterJNI;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The engine's messenger (Flutter's DartMessenger): routes each message from Dart to the handler set
 * for its channel, on that handler's queue if it has one, and hands the reply bytes back to the
 * engine; messages to Dart get reply ids, and Dart's replies reach their callbacks.
 */
public final class EngineMessenger implements Messenger, FlutterJNI.PlatformMessageHandler {
    private static final class Entry {
        final Handler handler;
        final WorkQueue queue;

        Entry(Handler handler, WorkQueue queue) {
            this.handler = handler;
            this.queue = queue;
        }
    }

    public final FlutterJNI jni;
    private final Map<String, Entry> handlers = new ConcurrentHashMap<>();
    private final Map<Integer, Reply> pendingReplies = new ConcurrentHashMap<>();
    /**
     * Starts at 1 so no callback gets id 0, which send uses for messages that have no callback.
     */
    private final AtomicInteger nextReplyId = new AtomicInteger(1);

    public EngineMessenger(FlutterJNI jni) {
        this.jni = jni;
        jni.setPlatformMessageHandler(this);
    }

    @Override
    public void send(String channel, ByteBuffer message, Reply callback) {
        // Stays 0 without a callback, so nothing is stored in pendingReplies.
        int replyId = 0;
        if (callback != null) {
            replyId = nextReplyId.getAndIncrement();
            pendingReplies.put(replyId, callback);
        }
        jni.dispatchPlatformMessage(channel, message, message == null ? 0 : message.position(), replyId);
    }

    @Override
    public void setHandler(String channel, Handler handler) {
        setHandler(channel, handler, null);
    }

    @Override
    public void setHandler(String channel, Handler handler, WorkQueue queue) {
        // A null handler unregisters the channel, and later messages on it get the empty reply
        // from deliver.
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, new Entry(handler, queue));
        }
    }

    @Override
    public void handleMessageFromDart(String channel, ByteBuffer message, int replyId) {
        // The entry is looked up once, on the calling thread, so a handler swapped after this
        // point does not change where this message goes.
        Entry entry = handlers.get(channel);
        Runnable delivery = () -> deliver(channel, entry, message, replyId);
        // Without a queue, the handler runs synchronously on the thread the engine delivered the
        // message on.
        if (entry != null && entry.queue != null) {
            entry.queue.executor.execute(delivery);
        } else {
            delivery.run();
        }
    }

    private void deliver(String channel, Entry entry, ByteBuffer message, int replyId) {
        DartReply reply = new DartReply(replyId);
        if (entry == null) {
            // Nobody listens on this channel: Dart gets an empty reply.
            reply.reply(null);
            return;
        }
        try {
            entry.handler.onMessage(message, reply);
        } catch (Exception | Error e) {
            Log.e("DartMessenger", "Uncaught exception in binary message listener", e);
            reply.reply(null);
        }
    }

    @Override
    public void handlePlatformMessageResponse(int replyId, ByteBuffer reply) {
        // Removing the callback before calling it answers each id at most once; an unknown or
        // repeated id is ignored.
        Reply callback = pendingReplies.remove(replyId);
        if (callback == null) {
            return;
        }
        try {
            // Callback failures are logged here, not passed back to the engine.
            callback.reply(reply);
        } catch (Exception | Error e) {
            Log.e("DartMessenger", "Uncaught exception in binary message reply handler", e);
        }
    }

    /** Answers one message from Dart, once; replyId 0 means Dart wants no answer. */
    private final class DartReply implements Reply {
        private final int replyId;
        /**
         * compareAndSet lets only the first reply through, even across threads.
         */
        private final AtomicBoolean done = new AtomicBoolean(false);

        DartReply(int replyId) {
            this.replyId = replyId;
        }

        @Override
        public void reply(ByteBuffer reply) {
            if (!done.compareAndSet(false, true)) {
                throw new IllegalStateException("Reply already submitted");
            }
            // With id 0, the reply is still marked done, but nothing is sent.
            if (replyId != 0) {
                jni.invokePlatformMessageResponseCallback(replyId, reply, reply == null ? 0 : reply.position());
            }
        }
    }
}
