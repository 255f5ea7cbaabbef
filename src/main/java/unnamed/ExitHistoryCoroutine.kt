/*
 * Builds diagnostic results for a process monitor, an activity and a log file source. probeOnce
 * runs one observe pass and turns any failure other than cancellation into a ProbeResult.
 * collectDiagnostics gathers three text parts and joins them into one LogResult report: a device
 * summary, the Android process exit history, and the logcat tail. readLog reads a log file, makes
 * one more attempt when the file appears after a failed open, and returns LogResult(true) when the
 * file does not exist.
 */
package unnamed

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.Build
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.Date
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import st.nexoro.vpn.MainActivity

/**
 * Any throwable from observe but a cancellation becomes a Failure carrying the retry policy's next
 * delay, so the caller gets a ProbeResult unless it was cancelled.
 */
internal suspend fun ProcessMonitor.probeOnce(): ProbeResult {
    val result = try {
        observe(true)
    } catch (e: CancellationException) {
        throw e
    } catch (fault: Throwable) {
        ResultWrapper.Failure(
            error = fault,
            fallback = retryPolicy().nextDelay()
        )
    }
    return ProbeResult(result, true)
}

internal suspend fun MainActivity.collectDiagnostics(): LogResult {
    // deviceSummary runs on the Default dispatcher, so its work stays off the caller's thread.
    val summary = withContext(Dispatchers.Default) { deviceSummary() }
    val logcat = try {
        // PlatformTask kind 2 reads this process's logcat tail.
        withContext(EmptyCoroutineContext) {
            PlatformTask(2).invoke() as String
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        "logcat unavailable: ${e.message}"
    }

    // ApplicationExitInfo exists only from Android 11 (API 30), so older devices get a fixed note
    // instead of a query.
    val exitHistory = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        "process exit history: unavailable below Android 11"
    } else {
        getSystemService(ActivityManager::class.java)?.let { activityManager ->
            runCatching {
                val exits = ActivityManagerQuery.exitInfos(activityManager, packageName)
                if (exits.isEmpty()) {
                    "process exit history: empty"
                } else {
                    buildString {
                        append("--- recent Android process exits ---")
                        append('\n')
                        // Entries are numbered from 1, so the first exit prints as "#1 at=...
                        // reason=...".
                        exits.forEachIndexed { index, info: ApplicationExitInfo ->
                            // Keep the description on one line and bounded in length.
                            val description = info.description
                                ?.replace('\n', ' ')
                                ?.replace('\r', ' ')
                                ?.take(240)
                            val lastState = DiagnosticsSupport.sanitizeForLog(info.processStateSummary)
                            append('#')
                            append(index + 1)
                            append(" at=")
                            append(Date(info.timestamp))
                            append(" reason=")
                            append(DiagnosticsSupport.exitReasonName(info.reason))
                            append(" status=")
                            append(info.status)
                            append(" importance=")
                            append(info.importance)
                            append(" pssKb=")
                            append(info.pss)
                            append(" rssKb=")
                            append(info.rss)
                            append(" process=")
                            append(info.processName)
                            if (!description.isNullOrEmpty()) {
                                append(" description=")
                                append(description)
                            }
                            if (lastState.isNotEmpty()) {
                                append(" lastState=")
                                append(lastState)
                            }
                            append('\n')
                            // A non-empty trace is indented four spaces under its entry line, and
                            // an empty one adds nothing.
                            val trace = readExitTrace(info, 40, 3000)
                            if (trace.isNotEmpty()) {
                                append(trace.prependIndent("    "))
                                append('\n')
                            }
                        }
                    }.trim().toString()
                }
            }.getOrElse {
                "process exit history unavailable: ${it.javaClass.simpleName}"
            }
        } ?: "process exit history: ActivityManager unavailable"
    }

    // The report order is summary, exit history, a logcat header, then the logcat text, each part
    // on its own lines.
    val report = StringBuilder()
        .append(summary)
        .append('\n')
        .append(exitHistory)
        .append("\n--- current process logcat ---\n")
        .append(logcat)
        .toString()
    return LogResult(report)
}

internal suspend fun LogFileSource.readLog(): LogResult =
    try {
        FileInputStream(file).use { readLogStream(it) }
    } catch (error: FileNotFoundException) {
        // The file being present now means the first open lost a race with the file being created.
        if (file.exists()) {
            // The file showed up after the first attempt; read it again and report a failure with its folder.
            try {
                FileInputStream(file).use { readLogStream(it) }
            } catch (e: Exception) {
                // Only a repeated FileNotFoundException is wrapped with the parent folder, and
                // other exceptions pass through unchanged.
                throw if (e is FileNotFoundException) wrapFileNotFound(file.parent, e) else e
            }
        } else {
            LogResult(true)
        }
    }
