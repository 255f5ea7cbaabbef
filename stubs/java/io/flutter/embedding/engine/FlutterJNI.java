/*
 * Stand-in for the Flutter engine (io.flutter.embedding.engine.FlutterJNI, the native bridge to the
 * Dart VM and renderer; the engine is not served). There is no Dart VM: every message the app sends
 * to Dart, and every reply it gives to a Dart message, goes to the DartSide in `dartSide` (the
 * launcher or a test plays Dart); Dart's own messages and replies come in through
 * handlePlatformMessage and handlePlatformMessageResponse, as the engine delivers them.
 */
package io.flutter.embedding.engine;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class FlutterJNI {
    /** Plays Dart: receives what the app sends to Dart. A null message or reply is an empty one. */
    public interface DartSide {
        void onMessage(FlutterJNI engine, String channel, ByteBuffer message, int responseId);

        void onReply(FlutterJNI engine, int responseId, ByteBuffer reply);
    }

    /** The Android side of the messenger, which the engine hands Dart's messages and replies to. */
    public interface PlatformMessageHandler {
        void handleMessageFromDart(String channel, ByteBuffer message, int replyId);

        void handlePlatformMessageResponse(int replyId, ByteBuffer reply);
    }

    public static volatile DartSide dartSide;

    private final List<String> args;
    private volatile PlatformMessageHandler platformMessageHandler;
    public int accessibilityFeatures;
    public float displayWidth;
    public float displayHeight;
    public float displayDensity;

    /** args are the engine switches the loader was started with. */
    public FlutterJNI(String[] args) {
        this.args = Arrays.asList(args.clone());
    }

    public void setPlatformMessageHandler(PlatformMessageHandler handler) {
        platformMessageHandler = handler;
    }

    // App to Dart. As in the engine, a message is its first `position` bytes (codecs leave the
    // position at the end of what they wrote); null is an empty message and responseId 0 asks for
    // no reply. With no Dart side, every reply is empty.
    public void dispatchPlatformMessage(String channel, ByteBuffer message, int position, int responseId) {
        DartSide dart = dartSide;
        if (dart != null) {
            dart.onMessage(this, channel, copy(message, position), responseId);
        } else if (responseId != 0) {
            PlatformMessageHandler handler = platformMessageHandler;
            if (handler != null) {
                handler.handlePlatformMessageResponse(responseId, null);
            }
        }
    }

    public void invokePlatformMessageResponseCallback(int responseId, ByteBuffer message, int position) {
        DartSide dart = dartSide;
        if (dart != null) {
            dart.onReply(this, responseId, copy(message, position));
        }
    }

    private static ByteBuffer copy(ByteBuffer message, int size) {
        if (message == null) {
            return null;
        }
        ByteBuffer source = message.duplicate();
        source.position(0);
        source.limit(size);
        ByteBuffer copy = ByteBuffer.allocateDirect(size);
        copy.put(source);
        copy.flip();
        return copy;
    }

    // Dart to app: a message on a channel (replyId 0 asks for no reply), or Dart's reply to an
    // app message. Without an attached messenger the message gets an empty reply.
    public void handlePlatformMessage(String channel, ByteBuffer message, int replyId) {
        PlatformMessageHandler handler = platformMessageHandler;
        if (handler != null) {
            handler.handleMessageFromDart(channel, message, replyId);
        } else if (replyId != 0) {
            invokePlatformMessageResponseCallback(replyId, null, 0);
        }
    }

    public void handlePlatformMessageResponse(int replyId, ByteBuffer reply) {
        PlatformMessageHandler handler = platformMessageHandler;
        if (handler != null) {
            handler.handlePlatformMessageResponse(replyId, reply);
        }
    }

    public boolean getIsSoftwareRenderingEnabled() {
        return args.contains("--enable-software-rendering");
    }

    public boolean IsSurfaceControlEnabled() {
        return args.contains("--enable-surface-control");
    }

    public void setAccessibilityFeatures(int flags) {
        accessibilityFeatures = flags;
    }

    public void updateDisplayMetrics(int displayId, float width, float height, float density) {
        displayWidth = width;
        displayHeight = height;
        displayDensity = density;
    }
}
