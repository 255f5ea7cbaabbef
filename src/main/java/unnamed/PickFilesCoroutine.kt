/*
 * Gathers uris from the intent's clip data or its single data uri. For a directory pick it
 * resolves the tree id; for files it looks up each display name, checks the extension and copies
 * the file into a timestamped cache folder. Every outcome, success or error, is posted to a
 * main-thread Handler rather than returned. The first error stops the loop, and copies already
 * made are left out of the answer.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Reads the picker's result off the main thread: a directory pick answers its tree path; a file
 * pick copies each picked document into the cache (at most maxFiles when that is set) and answers
 * the list. A file whose extension is not allowed fails the pick. The answer is delivered on the
 * main thread.
 */
class PickFilesCoroutine(
    private val data: Intent?,
    private val delegate: FilePickerDelegate,
    private val allowedExtensions: HashMap<*, *>?,
    private val activity: Activity,
    private val maxFiles: Int,
    private val fileType: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val main = Handler(Looper.getMainLooper())
        val uris = ArrayList<Uri>()
        val clip = data?.clipData
        // Clip items take precedence, so the intent's data uri is ignored whenever clip data
        // exists.
        if (clip != null) {
            for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
        } else {
            data?.data?.let { uris.add(it) }
        }
        // A null intent, or one carrying no uri, ends here.
        if (uris.isEmpty()) {
            main.post { delegate.finishWithError("unknown_activity", "Unknown activity error, please fill an issue.") }
            return
        }
        if (fileType == "dir") {
            val tree = uris[0]
            // If the uri is not a tree uri, getTreeDocumentId throws, and the uri's raw path is
            // answered instead.
            val path = runCatching { DocumentsContract.getTreeDocumentId(tree) }.getOrNull() ?: tree.path
            main.post { delegate.finishWithResult(path) }
            return
        }
        // For example, maxFiles 2 with 5 uris keeps the first 2; maxFiles 0 or below keeps all of
        // them.
        val picked = if (maxFiles > 0 && uris.size > maxFiles) uris.subList(0, maxFiles) else uris
        val files = ArrayList<PickedFile>()
        for (uri in picked) {
            val name = displayName(uri)
            // The extension is the text after the last dot, lowercased, so "Photo.JPG" is checked
            // as jpg.
            val extension = name.substringAfterLast('.', "").lowercase()
            // Only the map's keys matter; a null or empty map allows every extension.
            if (!allowedExtensions.isNullOrEmpty() && !allowedExtensions.containsKey(extension)) {
                main.post { delegate.finishWithError("invalid_format_type", "Invalid file type was picked") }
                return
            }
            val file = try {
                copyToCache(uri, name)
            } catch (e: Exception) {
                main.post { delegate.finishWithError("unknown_path", "Failed to read $uri: ${e.message}") }
                return
            }
            // Bytes stay null; the size is the copied file's length on disk.
            files.add(PickedFile(file.path, name, file.length(), null, uri.toString()))
        }
        main.post { delegate.finishWithResult(files) }
    }

    private fun displayName(uri: Uri): String {
        // Prefers the provider's display name; use closes the cursor even on the early return.
        activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0)
        }
        // Without a usable display name, falls back to the text after the last '/' of the last
        // path segment, else "file".
        return uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    }

    private fun copyToCache(uri: Uri, name: String): File {
        // Each call makes a millisecond-stamped folder, so copies made within the same millisecond
        // share a folder.
        val dir = File(activity.cacheDir, "file_picker/" + System.currentTimeMillis()).apply { mkdirs() }
        val target = File(dir, name)
        // A provider that returns no stream counts as a failure, which the caller reports as
        // unknown_path.
        val input = activity.contentResolver.openInputStream(uri) ?: throw java.io.FileNotFoundException(uri.toString())
        // use closes both streams whether or not the copy completes.
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
        return target
    }
}
