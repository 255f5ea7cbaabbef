package unnamed

import android.os.Build
import st.nexoro.vpn.MainActivity

/** The head of the diagnostics report (collectDiagnostics): app version and the device it runs on. */
internal fun MainActivity.deviceSummary(): String {
    val version = CrashReporter.getAppVersion(this)
    return buildString {
        append("--- Nexoro Android diagnostics ---\n")
        append("app=").append(version.first).append(" (").append(version.second).append(") package=").append(packageName).append('\n')
        append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
        append(" sdk=").append(Build.VERSION.SDK_INT).append(" release=").append(Build.VERSION.RELEASE)
        append(" abis=").append(Build.SUPPORTED_ABIS.joinToString(","))
    }
}
