package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * One `nexoro/passkey` operation, launched by PlatformViewHost.startPasskeyOperation: answers with
 * the block's value, or PASSKEY_FAILED (details: the exception's class), then clears the host's
 * in-progress flag so the next operation may start.
 */
class PasskeyTask(
    private val block: suspend () -> Any?,
    private val host: PlatformViewHost,
    private val result: ReplyChannel,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val value = try {
                block()
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                throw e
            } catch (e: Exception) {
                result.error("PASSKEY_FAILED", e.message, e.javaClass.simpleName)
                return
            }
            result.success(value)
        } finally {
            (host.fourth as AtomicBoolean).set(false)
        }
    }
}
