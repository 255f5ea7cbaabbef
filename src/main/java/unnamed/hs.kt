package unnamed

/** A flow: m collects its values into the collector. */
interface hs {
    suspend fun m(collector: xm): Any?
}
