package unnamed

import androidx.credentials.CredentialOption
import androidx.credentials.PrepareGetCredentialResponse
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import st.nexoro.vpn.MainActivity

/**
 * Mode 0 collects the data flow of [ProcessMonitor]; mode 1 awaits the startup result and
 * hands it to [LaunchStartupTask] together with the activity.
 */
class ActivityStartupTask private constructor(
    private val mode: Byte,
    private val store: ProcessMonitor?,
    private val deferred: Deferred<*>?,
    private val activity: MainActivity?,
    private val option: CredentialOption?,
) {
    constructor(deferred: Deferred<*>, activity: MainActivity, option: CredentialOption) :
        this(1, null, deferred, activity, option)

    constructor(store: ProcessMonitor) : this(0, store, null, null, null)

    /**
     * Mode 1 ignores the receiver. Mode 0 casts it to FlowCollector.
     */
    suspend operator fun invoke(receiver: Any?) {
        if (mode == 0.toByte()) {
            startupCollect(receiver as FlowCollector<Any?>)
        } else {
            startupRun()
        }
    }

    private suspend fun startupRun() {
        val preparedResponse = deferred!!.await() as PrepareGetCredentialResponse
        withContext(Dispatchers.Main.immediate, LaunchStartupTask(activity!!, option!!, preparedResponse, null))
    }

    private suspend fun startupCollect(collector: FlowCollector<Any?>) {
        val monitor = store!!
        // The first state is read before any flow is built. Only a LogSnapshot state reaches the
        // flow, and its data is emitted to the collector first.
        val state = withContext(monitor.scope.coroutineContext) { monitor.run(false) }
        when (state) {
            is LogSnapshot -> collector.emit(state.data)
            is ResultWrapper.Pending -> {
                ThrowHelper.throwIllegalStateMessage("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                return
            }
            is ResultWrapper.Failure -> throw state.error
            is ResultWrapper.Completed -> return
            else -> {
                throw NoWhenBranchMatchedException()
            }
        }
        // Later states of the cache: the collector is counted while it collects, and data not
        // newer than the first state is skipped.
        val flow = monitor.outcome.flow
            .onStart { suspendCoroutineUninterceptedOrReturn<Any?> { monitor.process(it) } }
            .takeWhile { it !is ResultWrapper.Completed }
            .dropWhile { it is LogSnapshot && it.version <= state.version }
            .map {
                when (it) {
                    is ResultWrapper.Failure -> throw it.error
                    is LogSnapshot -> it.data
                    else -> ThrowHelper.throwIllegalStateMessage("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                }
            }
            .onCompletion { monitor.release() }
        flow.collect { collector.emit(it) }
    }
}
