package unnamed

import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import st.nexoro.vpn.MainActivity

/**
 * The launchableApps call, run on the IO scope: every other app with a launcher activity as
 * {packageName, label}, sorted by label, answered on the main thread.
 */
class LaunchableAppsCoroutine(
    private val activity: MainActivity,
    private val result: ReplyChannel,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    @Suppress("UNUSED_PARAMETER") kind: Byte,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val packageManager = activity.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = packageManager.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.applicationInfo }
            .filter { it.packageName != activity.packageName }
            .distinctBy { it.packageName }
            .map { mapOf("packageName" to it.packageName, "label" to packageManager.getApplicationLabel(it).toString()) }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it["label"] as String })
        activity.mainHandler.post { result.success(apps) }
    }
}
