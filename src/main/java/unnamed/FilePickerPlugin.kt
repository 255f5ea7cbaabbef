/*
 * Turns Dart calls on the file picker channel into Android activity launches. The per-activity
 * delegate holds each call's arguments and its reply until the activity result returns. Attaching
 * to an activity creates the delegate and registers it for results, and detaching unregisters it,
 * so calls then fail with no_activity. Before a pick launches, its arguments are written to
 * preferences under the FilePickerState lock, so the pick can be restored if the process dies
 * before its result arrives.
 */
package unnamed

import android.content.Intent
import android.webkit.MimeTypeMap
import java.io.File

/**
 * The file picker plugin on channel "miguelruivo.flutter.plugins.filepicker": a pick type
 * ("any", "custom", "image", "video", "media", "audio", "dir") opens the system picker (request
 * code 20304), "save" the create-document dialog (20305), "clear" empties the picked-file cache,
 * "retrieveLostData" answers a result that outlived its caller. FilePickerDelegate takes the
 * results; the pick arguments are kept in "flutter_file_picker_lost_data" until then.
 */
class FilePickerPlugin : EnginePlugin, ActivityAwarePlugin, CallHandler {
    private var binding: ActivityBinding? = null
    private var delegate: FilePickerDelegate? = null

    override fun onAttachedToEngine(binding: PluginBinding) {
        PlatformViewHost(binding.binaryMessenger, "miguelruivo.flutter.plugins.filepicker").setHandler(this)
    }

    override fun onAttachedToActivity(binding: ActivityBinding) {
        val delegate = FilePickerDelegate(binding.activity)
        binding.addActivityResultListener(delegate)
        this.binding = binding
        this.delegate = delegate
    }

    /**
     * A configuration change reattaches through the same path, building a new delegate bound to
     * the new activity.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        delegate?.let { binding?.removeActivityResultListener(it) }
        binding = null
        delegate = null
    }

    override fun onMethodCall(call: CodecPayload, result: ReplyChannel) {
        val method = call.method as String
        val delegate = delegate
        if (method == "retrieveLostData") {
            // Under the lock, a stored lost result is sent at once. If none exists but a restored
            // pick still awaits its result, the reply is parked in pendingReply to be answered
            // later. Otherwise null is sent.
            val activity = delegate?.activity ?: return result.error("no_activity", "The file picker needs an activity", null)
            synchronized(FilePickerState.INSTANCE) {
                val lost = FilePickerState.readLostResult(activity.applicationContext)
                if (lost == null && FilePickerState.awaitingResult) FilePickerState.pendingReply = result else result.success(lost)
            }
            return
        }
        if (delegate == null) return result.error("no_activity", "The file picker needs an activity", null)
        if (method == "clear") {
            // Replies with deleteRecursively's flag for the cache's file_picker folder.
            result.success(File(delegate.activity.cacheDir, "file_picker").deleteRecursively())
            return
        }
        // Only one pick or save may run at a time, because pendingResult stays set until the
        // delegate answers it.
        if (delegate.pendingResult != null) return result.error("already_active", "File picker is already active", null)
        val extensions = HashMap<String, String>()
        (call.argument("allowedExtensions") as List<*>?)?.forEach { ext ->
            val name = (ext as String).trimStart('.').lowercase()
            extensions[name] = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name) ?: "*/*"
        }
        val intent: Intent
        val requestCode: Int
        // A save uses a MIME type only when exactly one extension was given, and titles the
        // document "file" when no name was passed.
        if (method == "save") {
            delegate.pendingData = call.argument("bytes") as ByteArray?
            delegate.pendingFileName = call.argument("fileName") as String?
            delegate.pendingDirectory = call.argument("initialDirectory") as String?
            intent = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(extensions.values.singleOrNull() ?: "*/*")
                .putExtra(Intent.EXTRA_TITLE, delegate.pendingFileName ?: "file")
            requestCode = 20305
        } else {
            val multiple = call.argument("allowMultipleSelection") == true
            delegate.fileType = method
            delegate.maxFiles = if (multiple) 0 else 1
            delegate.allowedExtensions = extensions
            intent = if (method == "dir") {
                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            } else {
                // "custom" offers the distinct MIME types of its extensions, so jpg and jpeg both
                // yield image/jpeg and collapse to one entry.
                val mimeTypes = when (method) {
                    "image" -> arrayOf("image/*")
                    "video" -> arrayOf("video/*")
                    "audio" -> arrayOf("audio/*")
                    "media" -> arrayOf("image/*", "video/*")
                    "custom" -> extensions.values.distinct().toTypedArray()
                    else -> arrayOf("*/*")
                }
                Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mimeTypes.singleOrNull() ?: "*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
            }
            // Only picks are persisted, not saves, and savePendingRequest also drops any older
            // lost result.
            synchronized(FilePickerState.INSTANCE) {
                FilePickerState.savePendingRequest(delegate.activity.applicationContext, method, delegate.maxFiles, extensions)
            }
            requestCode = 20304
        }
        // The reply is stored before launching so the delegate can answer it. If no activity
        // handles the intent, the reply is cleared so the next call is not refused as
        // already_active.
        delegate.pendingResult = result
        try {
            delegate.activity.startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            delegate.pendingResult = null
            result.error("no_picker", "No activity can pick files: " + e.message, null)
        }
    }
}
