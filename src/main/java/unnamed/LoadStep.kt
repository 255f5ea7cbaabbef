package unnamed

import kotlin.coroutines.Continuation

/** The initial read run under the store's lock (PlatformViewHost.initialize with pending work). */
class LoadStep(
    private val source: ProcessMonitor,
    @Suppress("UNUSED_PARAMETER") host: PlatformViewHost,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = source.load(true)
}
