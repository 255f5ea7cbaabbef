/*
 * Holds two one-shot suspend blocks, and the constructor used picks between them. Mode 0 stores a
 * ProbeHandler's answer in a StateHolder and a retry policy's read in a CounterHolder; if either
 * step throws DataReadException, it saves the held value again through the ProcessMonitor and
 * counts that result instead. Mode 1 loads a LogSnapshot, runs an update on its data in the given
 * Callback context and saves the new value only when it differs. Across suspensions, label names
 * the point to resume at and spill keeps the object that point needs.
 */
package unnamed

import androidx.datastore.core.CorruptionException as DataReadException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext as Callback
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class DataUpdateContinuation :
    SuspendLambdaBase,
    SuspendFunction1<Any?, Any?> {
    /**
     * Set to 0 by the StateHolder constructor and to 1 by the Callback one; create and
     * invokeSuspend both branch on it.
     */
    @JvmField
    val mode: Byte

    @JvmField
    val scope: ProcessMonitor

    /**
     * Holds a StateHolder in mode 0 and the Callback context in mode 1. second holds the
     * CounterHolder or the update function.
     */
    @JvmField
    val first: Any?

    @JvmField
    val second: Any?

    @JvmField
    var label: Byte = 0

    /**
     * Mode 0 keeps the StateHolder here at label 1 and the CounterHolder at labels 2 and 3. Mode 1
     * keeps the LogSnapshot at label 2 and the new value at label 3.
     */
    @JvmField
    var spill: Any? = null

    constructor(
        first: StateHolder,
        scope: ProcessMonitor,
        second: CounterHolder,
        completion: Continuation<Any?>?,
    ) : super(1, completion) {
        this.mode = 0
        this.first = first
        this.scope = scope
        this.second = second
    }

    constructor(
        scope: ProcessMonitor,
        first: Callback,
        second: SuspendFunction2<Any?, Continuation<Any?>, Any?>,
        completion: Continuation<Any?>?,
    ) : super(1, completion) {
        this.mode = 1
        this.scope = scope
        this.first = first
        this.second = second
    }

    /**
     * Builds an instance with the same fields but with label 0 and spill null, so every invoke
     * runs from the start.
     */
    @Suppress("UNCHECKED_CAST")
    override fun create(completion: Continuation<*>): Continuation<*> =
        when (mode.toInt()) {
            0 -> {
                DataUpdateContinuation(
                    first as StateHolder,
                    scope,
                    second as CounterHolder,
                    completion as Continuation<Any?>,
                )
            }

            else -> {
                DataUpdateContinuation(
                    scope,
                    first as Callback,
                    second as SuspendFunction2<Any?, Continuation<Any?>, Any?>,
                    completion as Continuation<Any?>,
                )
            }
        }

    override fun invoke(p1: Any?): Any? =
        (this.create(p1 as Continuation<Any?>) as DataUpdateContinuation).invokeSuspend(
            Unit,
        )

    // Resumable state machine: label holds the suspension point to continue from.
    override fun invokeSuspend(result: Any?): Any? {
        val suspend: Any = COROUTINE_SUSPENDED
        when (mode.toInt()) {
            0 -> {
                var s = second as CounterHolder
                val t = first as StateHolder
                var data: Any? = result
                val state = label.toInt()
                // State 3 resumes after the fallback save. It sits outside the try, so the save's
                // result goes straight into the count.
                if (state == 3) {
                    s = spill as CounterHolder
                } else {
                    if (state != 0 && state != 1 && state != 2) {
                        throw IllegalStateException(
                            "call to 'resume' before 'invoke' with coroutine",
                        )
                    }
                    // Only DataReadException is caught. Other exceptions from handle, retryPolicy
                    // or read propagate to the caller.
                    try {
                        val counter: CounterHolder
                        if (state == 2) {
                            counter = spill as CounterHolder
                        } else {
                            val holder: StateHolder
                            if (state == 1) {
                                holder = spill as StateHolder
                            } else {
                                // The holder is put in spill before the call, because a resume
                                // enters at state 1 and reads it from there.
                                spill = t
                                label = 1
                                data =
                                    (scope.retrier.get() as ProbeHandler).handle(
                                        Probe(3, null),
                                        this,
                                    )
                                if (data === suspend) return suspend
                                holder = t
                            }
                            // At this point data is the probe result, whether handle returned it
                            // directly or a resume delivered it.
                            holder.value = data
                            val retryPolicy = scope.retryPolicy()
                            spill = s
                            label = 2
                            data = retryPolicy.read(this)
                            if (data === suspend) return suspend
                            counter = s
                        }
                        // read's result has to be a Number. toInt truncates it, so 3.7 becomes 3.
                        counter.count = (data as Number).toInt()
                        return Unit
                    } catch (e: DataReadException) {
                        // Reading failed: store the current value again and take its result.
                        val stored = t.value
                        // If handle threw, stored is still the earlier value; if read threw, it is
                        // the probe result set above.
                        spill = s
                        label = 3
                        data = scope.save(stored, true, this)
                        if (data === suspend) return suspend
                    }
                }
                s.count = (data as Number).toInt()
                return Unit
            }

            else -> {
                val k: LogSnapshot
                var data: Any? = result
                when (label.toInt()) {
                    // Label 0 calls load, and label 1 comes back with load's result; both then go
                    // on to the update.
                    0, 1 -> {
                        if (label.toInt() == 0) {
                            label = 1
                            data = scope.load(true, this)
                            if (data === suspend) return suspend
                        }
                        k = data as LogSnapshot
                        @Suppress("UNCHECKED_CAST")
                        val update =
                            DataUpdateAction(
                                second as SuspendFunction2<Any?, Continuation<Any?>, Any?>,
                                k,
                            )
                        spill = k
                        label = 2
                        // Runs the update in the Callback context with this as continuation. Its
                        // result, or the one a later resume delivers at label 2, becomes the new
                        // value.
                        val r: Any? =
                            Coroutines.runWithCallback(
                                first as Callback,
                                update,
                                this,
                            )
                        if (r === suspend) return suspend
                        data = r
                    }

                    2 -> {
                        k = spill as LogSnapshot
                    }

                    3 -> {
                        // Once the save resumes, the new value kept in spill is returned and
                        // save's own result is dropped.
                        return spill
                    }

                    else -> {
                        throw IllegalStateException(
                            "call to 'resume' before 'invoke' with coroutine",
                        )
                    }
                }
                val current = k.data
                // A null value counts as hash 0, so it passes only when dataHash is 0.
                if ((current?.hashCode() ?: 0) != k.dataHash) {
                    throw IllegalStateException(
                        "Data in DataStore was mutated but DataStore " +
                            "is only compatible with Immutable " +
                            "types.",
                    )
                }
                // The comparison uses equals, so an equal but distinct object also skips the save.
                if (k.data == data) return data
                spill = data
                label = 3
                // When save finishes without suspending, its result is ignored and the new value
                // is returned, just as at label 3.
                if (scope.save(data, true, this) !== suspend) {
                    return data
                }
                return suspend
            }
        }
    }
}
