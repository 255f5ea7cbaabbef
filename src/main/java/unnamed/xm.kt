package unnamed

/** A flow collector: g receives each emitted value. */
interface xm {
    suspend fun g(value: Any?)
}
