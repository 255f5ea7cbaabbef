package unnamed

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.InterProcessCoordinator
import androidx.datastore.core.Storage
import androidx.datastore.core.StorageConnection
import java.util.function.Supplier
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * What a store's cache holds (DataStore's State): not read yet, read data ([LogSnapshot]), a
 * failed read, or closed for good. [version] orders states written by different readers.
 */
sealed class ResultWrapper(@JvmField val version: Int) {
    /** No read has finished yet. */
    object Pending : ResultWrapper(-1)

    /** A read that failed; [fallback] is the version it was attempted at. */
    class Failure(@JvmField val error: Throwable, @JvmField val fallback: Int) : ResultWrapper(fallback)

    /** The store's scope ended; nothing is read or written after this. */
    class Completed(@JvmField val error: Throwable) : ResultWrapper(Int.MAX_VALUE)
}

/**
 * Data read from storage: the value ([data], passed as result), the hash it had when read
 * ([dataHash], passed as version) and the store version it was read at (passed as retry).
 */
class LogSnapshot(result: Any?, version: Int, retry: Int) : ResultWrapper(retry) {
    @JvmField
    val data: Any? = result

    @JvmField
    val dataHash: Int = version
}

/** A read's outcome and whether it was made under the storage lock. */
class ProbeResult(@JvmField val state: ResultWrapper, @JvmField val locked: Boolean)

/**
 * The app's DataStore core (DataStoreImpl's cache, one-time initial read, locked reads with
 * corruption handling, versioned writes and the collector that re-reads when another writer
 * changed the file), over AndroidX DataStore's [Storage]. [onCorruption] gives the value that
 * replaces unreadable data.
 */
class ProcessMonitor(
    storage: Storage<Any?>,
    @JvmField val scope: CoroutineScope,
    private val onCorruption: (CorruptionException) -> Any?,
) {
    private val connection by lazy { Reader(storage.createConnection()) }

    /** The storage connection, opened on first use. */
    @JvmField
    val retrier: Supplier<Reader> = Supplier { connection }

    private val versions by lazy { Versions(connection.connection.coordinator) }

    /** The last state read or written. */
    @JvmField
    val outcome = Cache()

    /** The one-time initial read; [Readiness.signal] completes once it succeeded. */
    @JvmField
    val readiness = Readiness()

    private val collectorMutex = Mutex()
    private var collectors = 0
    private var collectorJob: Job? = null

    init {
        scope.coroutineContext[Job]?.invokeOnCompletion { cause ->
            outcome.update(ResultWrapper.Completed(cause ?: java.util.concurrent.CancellationException("DataStore scope was cancelled")))
        }
    }

    /** Reads the stored data under the storage connection's read scope. */
    inner class Reader(@JvmField val connection: StorageConnection<Any?>) : ProbeHandler {
        suspend fun readLatest(): Any? = connection.readScope { readData() }

        /** Kind 3 reads the stored data. */
        override fun handle(probe: Probe, continuation: Continuation<Any?>): Any? {
            if (probe.kind != 3) throw IllegalArgumentException("unknown probe kind " + probe.kind)
            return suspend { readLatest() }.startCoroutineUninterceptedOrReturn(continuation)
        }
    }

    /** The storage coordinator: its version counter, lock and change notifications. */
    inner class Versions(private val coordinator: InterProcessCoordinator) {
        /** Emits when another writer changed the stored data. */
        val state: Flow<Unit> get() = coordinator.updateNotifications

        suspend fun nextDelay(): Int = coordinator.getVersion()

        fun read(continuation: Continuation<Any?>): Any? =
            suspend { coordinator.getVersion() }.startCoroutineUninterceptedOrReturn(continuation)

        suspend fun run(block: suspend () -> Any?): Any? = coordinator.lock { block() }

        suspend fun <R> lock(block: suspend () -> R): R = coordinator.lock(block)

        suspend fun <R> tryLock(block: suspend (Boolean) -> R): R = coordinator.tryLock(block)

        suspend fun increment(): Int = coordinator.incrementAndGetVersion()
    }

    /** The cached state; a newer version replaces older data, a failure is replaced by anything. */
    inner class Cache {
        val flow = MutableStateFlow<ResultWrapper>(ResultWrapper.Pending)

        val value: ResultWrapper get() = flow.value

        fun update(newState: ResultWrapper): ResultWrapper = flow.updateAndGet { cached ->
            when (cached) {
                is ResultWrapper.Completed -> cached
                is LogSnapshot -> if (newState.version > cached.version) newState else cached
                else -> newState
            }
        }
    }

    inner class Readiness {
        @JvmField
        val signal = CompletableDeferred<Unit>()
        private val mutex = Mutex()

        suspend fun runIfNeeded() {
            if (signal.isCompleted) return
            mutex.withLock {
                if (signal.isCompleted) return
                outcome.update(observe(false))
                signal.complete(Unit)
            }
        }
    }

    fun retryPolicy(): Versions = versions

    fun model(): Versions = versions

    fun runner(): Versions = versions

    val state: Cache get() = outcome

    /** Runs the initial read once; a failure is cached with the version it was tried at, then thrown. */
    suspend fun prepare() {
        val preReadVersion = versions.nextDelay()
        try {
            readiness.runIfNeeded()
        } catch (e: Throwable) {
            outcome.update(ResultWrapper.Failure(e, preReadVersion))
            throw e
        }
    }

    /**
     * Reads the stored state, under the lock when [requireLock] and otherwise only if the lock
     * is free; only a read made under the lock goes to the cache.
     */
    suspend fun run(requireLock: Boolean): ResultWrapper {
        val cachedVersion = outcome.value.version
        val result = if (requireLock) {
            versions.lock { probeOnce() }
        } else {
            versions.tryLock { locked -> retryAttempt(locked, cachedVersion) }
        }
        if (result.locked) outcome.update(result.state)
        return result.state
    }

    /** Reads the data; unreadable data is replaced by [onCorruption]'s value, written back unless a re-read succeeds. */
    suspend fun observe(hasLock: Boolean): LogSnapshot {
        try {
            if (hasLock) {
                val data = connection.readLatest()
                return LogSnapshot(data, data?.hashCode() ?: 0, versions.nextDelay())
            }
            val preLockVersion = versions.nextDelay()
            return versions.tryLock { locked -> snapshotAttempt(locked, preLockVersion) }
        } catch (e: CorruptionException) {
            val value = StateHolder()
            value.value = onCorruption(e)
            val version = CounterHolder()
            val repair = DataUpdateContinuation(value, this, version, null)
            if (hasLock) {
                suspendCoroutineUninterceptedOrReturn<Any?> { repair.invoke(it) }
            } else {
                versions.lock { suspendCoroutineUninterceptedOrReturn<Any?> { repair.invoke(it) } }
            }
            return LogSnapshot(value.value, value.value?.hashCode() ?: 0, version.count)
        }
    }

    fun load(hasLock: Boolean, continuation: Continuation<Any?>): Any? =
        suspend { observe(hasLock) }.startCoroutineUninterceptedOrReturn(continuation)

    @JvmName("loadSuspending")
    suspend fun load(hasLock: Boolean): Any? = observe(hasLock)

    /** Writes [value] and bumps the store version; returns the new version. */
    suspend fun writeData(value: Any?, updateCache: Boolean): Int {
        var newVersion = 0
        connection.connection.writeScope {
            newVersion = versions.increment()
            writeData(value)
            if (updateCache) outcome.update(LogSnapshot(value, value?.hashCode() ?: 0, newVersion))
        }
        return newVersion
    }

    fun save(value: Any?, updateCache: Boolean, continuation: Continuation<Any?>): Any? =
        suspend { writeData(value, updateCache) }.startCoroutineUninterceptedOrReturn(continuation)

    /** A collector of the data ended: after the last one, other writers' changes are no longer followed. */
    suspend fun release() {
        collectorMutex.withLock {
            collectors -= 1
            if (collectors == 0) {
                collectorJob?.cancel()
                collectorJob = null
            }
        }
    }

    /** A new collector of the data: the first one starts following other writers' changes. */
    suspend fun addCollector() {
        collectorMutex.withLock {
            collectors += 1
            if (collectors == 1) {
                collectorJob = scope.launch { StateCollector(this@ProcessMonitor, 0).invoke(this) }
            }
        }
    }

    fun process(continuation: Continuation<Any?>): Any? =
        suspend { addCollector() }.startCoroutineUninterceptedOrReturn(continuation)
}
