/*
 * Single attempt helpers for ProcessMonitor: retryAttempt wraps the outcome or failure of observe
 * in a ProbeResult, and snapshotAttempt packs the latest read log into a LogSnapshot.
 */
package unnamed

internal suspend fun ProcessMonitor.retryAttempt(verbose: Boolean, attempt: Int): ProbeResult {
    val logResult = try {
        observe(verbose)
    } catch (e: Throwable) {
        // The fallback is the retry policy's next delay when verbose, otherwise the caller's
        // attempt number.
        ResultWrapper.Failure(
            error = e,
            fallback = if (verbose) retryPolicy().nextDelay() else attempt
        )
    }

    return ProbeResult(logResult, verbose)
}

internal suspend fun ProcessMonitor.snapshotAttempt(verbose: Boolean, attempt: Int): LogSnapshot {
    val log = retrier.get().run { readLatest() }
    val logResult = if (verbose) retryPolicy().nextDelay() else attempt

    // version is the log's hashCode, or 0 when readLatest returns null.
    return LogSnapshot(
        result = log,
        version = log?.hashCode() ?: 0,
        retry = logResult
    )
}
