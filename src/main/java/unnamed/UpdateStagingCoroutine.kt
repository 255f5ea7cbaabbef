/*
 * Runs ApkInstaller on the IO dispatcher to get a session id, records a PendingUpdate for it, then
 * commits that session; each failure ends in one reporter.error call.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stages an update session and commits it; failures are reported through [reporter].
 */
class UpdateStagingCoroutine(
    private val updater: EnginePluginRegistry,
    private val reporter: ReplyChannel,
    private val artifactUrl: String,
    private val version: String,
    private val updateId: Long?,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // A non-numeric result throws ClassCastException, which the general catch reports as
        // UPDATE_FAILED.
        val intValue: Int
        try {
            @Suppress("UNCHECKED_CAST")
            intValue = (withContext(Dispatchers.IO, ApkInstaller(artifactUrl, updater, version, updateId, null) as suspend CoroutineScope.() -> Any?) as Number).toInt()
        } catch (w: ApkVerificationException) {
            // The rejection reason goes to the reporter unchanged.
            val d = w.reason
            Log.w("ExampleUpdate", "update artifact rejected: $d")
            reporter.error("UPDATE_ARTIFACT_INVALID", d, null)
            return
        } catch (e: Exception) {
            Log.w("ExampleUpdate", "update session could not be staged", e)
            reporter.error("UPDATE_FAILED", e::class.java.simpleName, null)
            return
        }
        // The pending record exists before commit runs; a failed commit clears it and abandons the
        // session.
        updater.activityAwarePlugins = PendingUpdate(intValue, reporter)
        val result = runCatching { updater.commitInstall(intValue) }
        if (result.isFailure) {
            Log.w("ExampleUpdate", "update session commit failed", result.exceptionOrNull())
            updater.activityAwarePlugins = null
            updater.abandonSession2(intValue)
            reporter.error("UPDATE_FAILED", "commit", null)
        }
    }
}
