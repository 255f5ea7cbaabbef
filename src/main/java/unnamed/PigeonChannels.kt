package unnamed

import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Pigeon's message channels on the engine's messenger: a message is the list of arguments, the
 * reply is `[result]`, or `[code, message, details]` when the handler threw.
 */
object PigeonChannels {
    fun register(
        messenger: Messenger,
        name: String,
        codec: StandardMessageCodec,
        queue: WorkQueue?,
        body: (List<Any?>) -> Any?,
    ) {
        val handler = Messenger.Handler { message, reply ->
            val answer = try {
                @Suppress("UNCHECKED_CAST")
                val args = (message?.let { codec.readValue(it) } as List<Any?>?) ?: emptyList()
                // A method with no result answers [null].
                listOf(body(args).takeUnless { it == Unit })
            } catch (e: Throwable) {
                listOf(e.javaClass.simpleName, e.toString(), "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e))
            }
            val stream = ByteArrayOutputStream()
            codec.writeValue(stream, answer)
            val bytes = stream.toByteArray()
            reply.reply(ByteBuffer.allocateDirect(bytes.size).put(bytes))
        }
        if (queue != null) messenger.setHandler(name, handler, queue) else messenger.setHandler(name, handler)
    }
}
