package unnamed

import androidx.credentials.CredentialManagerCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/**
 * Hands a credential provider's answer to the waiting coroutine; an answer after cancellation is
 * dropped.
 */
class ResumingCallback<R, E : Throwable>(
    private val continuation: CancellableContinuation<R>,
) : CredentialManagerCallback<R, E> {
    override fun onResult(result: R) {
        if (continuation.isActive) continuation.resume(result)
    }

    override fun onError(e: E) {
        if (continuation.isActive) continuation.resumeWithException(e)
    }
}
