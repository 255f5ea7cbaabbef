package unnamed

/** Writes one string preference to the async shared_preferences DataStore. */
interface BackgroundDispatcher {
    suspend fun update(key: String, value: String)
}
