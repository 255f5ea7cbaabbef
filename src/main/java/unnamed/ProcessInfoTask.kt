package unnamed

import android.net.Uri
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope

/**
 * The save dialog's second half: writes the pending bytes to the chosen location, then answers
 * its path (or the error) on the main thread.
 */
class ProcessInfoTask(
    private val delegate: FilePickerDelegate,
    private val location: Uri,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val main = Handler(Looper.getMainLooper())
        try {
            val output = delegate.activity.contentResolver.openOutputStream(location)
                ?: throw java.io.FileNotFoundException(location.toString())
            output.use { it.write(delegate.pendingData ?: ByteArray(0)) }
            main.post(TaskRunnable(delegate, location, 12.toByte()))
        } catch (e: Exception) {
            main.post(TaskRunnable(delegate, e, 13.toByte()))
        }
    }
}
