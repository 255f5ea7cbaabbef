package unnamed

/** States of a state-flow collector slot besides free (null) and a waiting continuation. */
object SlotMarkers {
    /** The collector is up to date and not waiting. */
    @JvmField
    val IDLE: Any = Marker("NONE")

    /** A new state arrived while the collector was busy. */
    @JvmField
    val PENDING: Any = Marker("PENDING")

    private class Marker(private val name: String) {
        override fun toString(): String = name
    }
}
