package unnamed

import st.nexoro.vpn.MainActivity

/**
 * Mode 0 collects the data flow of [ng]; mode 1 awaits the startup result and
 * hands it to [LaunchStartupTask] together with the activity.
 */
class ActivityStartupTask private constructor(
    private val mode: Byte,
    private val store: ng?,
    private val deferred: sr?,
    private val activity: MainActivity?,
    private val option: CredentialOption?,
) {
    constructor(deferred: sr, activity: MainActivity, option: CredentialOption) :
        this(1, null, deferred, activity, option)

    constructor(store: ng) : this(0, store, null, null, null)

    /**
     * Mode 1 ignores the receiver. Mode 0 casts it to xm.
     */
    suspend operator fun invoke(receiver: Any?) {
        if (mode == 0.toByte()) {
            startupCollect(receiver as xm)
        } else {
            startupRun()
        }
    }

    private suspend fun startupRun() {
        val z = deferred!!.f() as StartupResult
        tu.e0(qz.a.h, LaunchStartupTask(activity!!, option!!, z, null))
    }

    private suspend fun startupCollect(collector: xm) {
        val monitor = store!!
        // The first state is read before any flow is built. Only an hf state reaches the flow, and
        // its value b is emitted to the collector first.
        val state = tu.e0(monitor.e.d(), eg(monitor, null, 1)) as xh0
        when (state) {
            is hf -> collector.g(state.b)
            is jl0 -> {
                r4.p("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                return
            }
            is n90 -> throw state.b
            is vm -> return
            is k40 -> {
                r4.p("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                return
            }
            else -> {
                r4.n()
                return
            }
        }
        val updates = monitor.j.e as zh0
        val base = j2(l2(monitor, null, 1), updates, 14, false)
        val withFilter = j2(base, tf(2, null), 16, false)
        val withState = j2(withFilter, uf(state, null, 0), 15, false)
        val wrapped = hp(withState, 3)
        val flow = j2(wrapped, vf(monitor, null), 13, false)
        // An ak0 collector makes this throw its d instead of being collected.
        if (collector is ak0) {
            throw collector.d
        }
        flow.m(collector)
    }
}
