package unnamed;

import java.nio.ByteBuffer;

/**
 * Flutter's binary messenger: sends messages to Dart on a named channel and holds one handler per
 * channel for Dart's messages. A null handler clears the channel.
 */
public interface Messenger {
    interface Handler {
        void onMessage(ByteBuffer message, Reply reply);
    }

    /** Takes the reply to one message; a null reply is an empty one. */
    interface Reply {
        void reply(ByteBuffer reply);
    }

    void send(String channel, ByteBuffer message, Reply callback);

    void setHandler(String channel, Handler handler);

    void setHandler(String channel, Handler handler, WorkQueue queue);
}
