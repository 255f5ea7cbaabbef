package unnamed

import android.util.Log

/**
 * Stages an update session and commits it; failures are reported through [reporter].
 */
class UpdateStagingCoroutine(
    private val updater: EnginePluginRegistry,
    private val reporter: ApkInstaller,
    private val artifactUrl: String,
    private val version: String,
    private val updateId: Long?,
) {
    suspend operator fun invoke() {
        val intValue: Int
        try {
            intValue = (tu.e0(vg.f, StageSessionTask(artifactUrl, updater, version, updateId, null)) as Number).toInt()
        } catch (w: CredentialAbortException) {
            val d = w.reason
            Log.w("ExampleUpdate", "update artifact rejected: $d")
            reporter.report("UPDATE_ARTIFACT_INVALID", d, null)
            return
        } catch (e: Exception) {
            Log.w("ExampleUpdate", "update session could not be staged", e)
            reporter.report("UPDATE_FAILED", e::class.java.simpleName, null)
            return
        }
        // The callback is set before commit and cleared if commit throws. The session is then
        // abandoned so it is not left staged.
        updater.pendingCallback = ReplyChannel(intValue, reporter)
        val result = runCatching { updater.commit(intValue) }
        if (result.isFailure) {
            Log.w("ExampleUpdate", "update session commit failed", result.exceptionOrNull())
            updater.pendingCallback = null
            updater.abandon(intValue)
            reporter.report("UPDATE_FAILED", "commit", null)
        }
    }
}
