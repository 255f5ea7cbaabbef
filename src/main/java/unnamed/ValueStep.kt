/*
 * Adapts a flow step by step: modes 0 to 3 read one key from each Preferences value and pass the
 * entry downstream, which is null when the key is absent.
 */
package unnamed

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ValueStep private constructor(
    val mode: Byte,
    val next: FlowCollector<Any?>,
    val arg: Any?,
) : FlowCollector<Any?> {

    /**
     * Mode 4 emits only values the suspend test accepts, and the first rejected value throws
     * FlowAbort carrying this step, ending collection.
     */
    constructor(test: suspend (Any?) -> Boolean, next: FlowCollector<Any?>) : this(4, next, test)

    constructor(next: FlowCollector<Any?>, key: Preferences.Key<*>, mode: Byte) : this(mode, next, key)

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        when (mode) {
            0.toByte() -> next.emit((value as Preferences)[arg as Preferences.Key<Boolean>])
            1.toByte() -> next.emit((value as Preferences)[arg as Preferences.Key<Long>])
            2.toByte() -> next.emit((value as Preferences)[arg as Preferences.Key<String>])
            3.toByte() -> next.emit((value as Preferences)[arg as Preferences.Key<Any?>])
            else ->
                if ((arg as suspend (Any?) -> Boolean)(value)) next.emit(value)
                else throw FlowAbort(this)
        }
    }
}
