package unnamed

/** A value a suspended body keeps across its suspension points. */
class StateHolder {
    @JvmField
    var value: Any? = null
}

/** A count a suspended body fills in across its suspension points. */
class CounterHolder {
    @JvmField
    var count: Int = 0
}
