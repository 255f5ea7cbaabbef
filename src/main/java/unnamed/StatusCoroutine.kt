package unnamed

import android.app.ActivityManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import st.nexoro.vpn.MainActivity

/**
 * Kind 0 answers whether the app is exempt from battery optimisation; kind 1 reports what may
 * stop the tunnel in the background (battery exemption, background restriction, data saver).
 */
class StatusCoroutine(
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Byte,
) : RouteHook {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = ::run.startCoroutineUninterceptedOrReturn(p1 as Continuation<CommandResult>)

    private suspend fun run(): CommandResult {
        val powerManager = activity.getSystemService(PowerManager::class.java)
        // Without a PowerManager the app counts as not exempt.
        val unrestricted = powerManager?.isIgnoringBatteryOptimizations(activity.packageName) ?: false
        if (kind.toInt() == 0) {
            return LogResult(unrestricted)
        }
        // isBackgroundRestricted exists from API 28; below that nothing restricts the app.
        val backgroundRestricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            activity.getSystemService(ActivityManager::class.java)?.isBackgroundRestricted == true
        val dataSaver = when (activity.getSystemService(ConnectivityManager::class.java)?.restrictBackgroundStatus) {
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> "enabled"
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> "allowed"
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> "disabled"
            else -> "unknown"
        }
        return LogResult(
            mapOf(
                "batteryUnrestricted" to unrestricted,
                "backgroundRestricted" to backgroundRestricted,
                "dataSaver" to dataSaver,
            )
        )
    }
}
