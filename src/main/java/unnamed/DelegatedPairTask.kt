/*
 * Calls the repository's update with its key and value once per invocation, whatever the mode.
 */
package unnamed

class DelegatedPairTask(
    private val repository: BackgroundDispatcher,
    private val key: String,
    private val value: String,
    private val mode: Byte,
) {
    suspend operator fun invoke() {
        // both modes do the same work
        when (mode) {
            0.toByte() -> repository.update(key, value)
            else -> repository.update(key, value)
        }
    }
}
