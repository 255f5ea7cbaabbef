/*
 * Routes activity results for the picker and the save dialog. Each result code is mapped to
 * deliver, cancel or fail; a delivery hands the intent to a coroutine on the IO dispatcher, while
 * cancel and fail finish at once through finishWithResult or finishWithError. FilePickerState is a
 * shared object whose awaitingResult flag and pendingReply are read and written under its lock.
 * When that flag is set and pendingResult is null, the finish methods write lost data to shared
 * preferences instead of answering a reply directly.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import org.json.JSONObject;

/**
 * Handles the results of the file picker and the save dialog and delivers them to the
 * pending reply, or stores them as lost data when no reply is attached.
 */
public final class FilePickerDelegate implements ActivityResultHandler {

    public final Activity activity;
    /**
     * Reply for the current request. When it is null, the finish methods fall back to
     * FilePickerState.
     */
    public ReplyChannel pendingResult;
    public byte[] pendingData;
    public String pendingFileName;
    public String pendingDirectory;
    /**
     * Passed to the picker coroutine; the value "dir" stops dismissLoading from posting anything.
     */
    public String fileType;
    public HashMap allowedExtensions;
    public boolean ignored;
    public ArrayList allowedMimeTypes;
    /**
     * When null, dismissLoading does nothing.
     */
    public SessionHandle loadingHandler;
    public int maxFiles;

    public FilePickerDelegate(Activity activity) {
        this.activity = activity;
        this.pendingResult = null;
    }

    public final void finishWithError(String errorCode, String errorMessage) {
        // JSONObject.put declares the checked JSONException; the catch passes any Throwable on
        // unchanged through rethrow, so no throws clause is needed.
        try {
            dismissLoading(false);
            Context appContext = activity.getApplicationContext();
            if (pendingResult == null) {
                FilePickerState state = FilePickerState.INSTANCE;
                boolean awaiting;
                synchronized (state) {
                    awaiting = FilePickerState.awaitingResult;
                }
                if (awaiting) {
                    // No reply is attached: keep the error as lost data.
                    synchronized (state) {
                        // Stores the error as JSON under "lost_result", replacing any earlier lost
                        // result, and clears the pending request.
                        String lostResult = new JSONObject()
                                .put("errorCode", errorCode)
                                .put("errorMessage", errorMessage)
                                .toString();
                        appContext.getSharedPreferences("flutter_file_picker_lost_data", Context.MODE_PRIVATE).edit()
                                .putString("lost_result", lostResult).remove("pending_request").apply();
                        // Clearing the flag sends the next result down the normal path.
                        FilePickerState.awaitingResult = false;
                        ReplyChannel reply = FilePickerState.pendingReply;
                        if (reply != null) {
                            FilePickerState.pendingReply = null;
                            // A reply already waiting is answered with what
                            // FilePickerState.readLostResult builds from the data just stored.
                            reply.success(FilePickerState.readLostResult(appContext));
                        }
                    }
                    // Returns before the pending fields are cleared.
                    return;
                }
            }

            // Reached when a reply is attached or nobody is awaiting a result. In the second case
            // the error only clears the pending request.
            appContext.getSharedPreferences("flutter_file_picker_lost_data", Context.MODE_PRIVATE).edit().remove("pending_request")
                    .apply();

            if (pendingResult != null) {
                // The error is sent with null details.
                pendingResult.error(errorCode, errorMessage, null);
            }
            // The pending fields are reset after every direct answer, so a reply is answered at
            // most once.
            pendingResult = null;
            pendingData = null;
            pendingFileName = null;
            pendingDirectory = null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The flag is handed to DismissLoadingRunnable: the finish methods pass false, and deliveries
     * pass true before their coroutine starts.
     */
    public final void dismissLoading(boolean delivered) {
        if (loadingHandler != null && !SharedHelpers.bothNullOrEqual(fileType, "dir")) {
            // Posts the loading state change to the main thread; skipped for directory picks.
            new Handler(Looper.getMainLooper()).post(new DismissLoadingRunnable(this, delivered));
        }
    }

    public final void finishWithResult(Serializable result) {
        dismissLoading(false);
        Context appContext = activity.getApplicationContext();
        if (pendingResult == null) {
            boolean awaiting;
            synchronized (FilePickerState.INSTANCE) {
                awaiting = FilePickerState.awaitingResult;
            }
            if (awaiting) {
                // Only an ArrayList result yields files, and only its PickedFile items are kept. A
                // String or null result stores no files and just clears the pending request.
                ArrayList<PickedFile> files = null;
                if (result instanceof ArrayList) {
                    files = new ArrayList<>();
                    for (Object item : (Iterable<?>) result) {
                        if (item instanceof PickedFile) files.add((PickedFile) item);
                    }
                }
                // No reply is attached: keep the picked files as lost data.
                FilePickerState state = FilePickerState.INSTANCE;
                synchronized (state) {
                    if (files != null) {
                        FilePickerState.saveFiles(appContext, files);
                    } else {
                        appContext.getSharedPreferences("flutter_file_picker_lost_data", Context.MODE_PRIVATE).edit()
                                .remove("pending_request").apply();
                    }
                    FilePickerState.awaitingResult = false;
                    ReplyChannel reply = FilePickerState.pendingReply;
                    if (reply != null) {
                        FilePickerState.pendingReply = null;
                        reply.success(FilePickerState.readLostResult(appContext));
                    }
                }
                return;
            }
        }

        appContext.getSharedPreferences("flutter_file_picker_lost_data", Context.MODE_PRIVATE).edit().remove("pending_request")
                .apply();

        // A String is sent as is. An ArrayList becomes a list of PickedFile.toMap results,
        // skipping items that are not PickedFile and null maps. Anything else, including the null
        // from a cancel, is sent as null.
        if (pendingResult != null) {
            Serializable serializedResult = null;
            if (result != null) {
                Serializable value = (result instanceof String) ? (String) result : null;
                if (value != null) {
                    serializedResult = value;
                } else {
                    ArrayList<PickedFile> pickedFiles = null;
                    if (result instanceof ArrayList) pickedFiles = (ArrayList<PickedFile>) result;
                    if (pickedFiles != null) {
                        ArrayList<HashMap> mapped = new ArrayList<>();
                        for (Object item : (Iterable<?>) pickedFiles) {
                            PickedFile picked = (item instanceof PickedFile) ? (PickedFile) item : null;
                            HashMap entry = (picked != null) ? picked.toMap() : null;
                            if (entry != null) mapped.add(entry);
                        }
                        serializedResult = mapped;
                    }
                }
            }
            pendingResult.success(serializedResult);
            pendingResult = null;
            pendingData = null;
            pendingFileName = null;
            pendingDirectory = null;
        }
    }

    @Override
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // File picker result.
        if (requestCode == 20304) {
            // No reply is attached, so the result is accepted only if FilePickerState.restore
            // finds stored pick arguments; otherwise false reports it as unhandled.
            if (pendingResult == null) {
                // No reply is attached: restore the pick arguments stored for the request.
                FilePickerState state = FilePickerState.INSTANCE;
                Context appContext = activity.getApplicationContext();
                RecoveredPickerData recovered;
                synchronized (state) {
                    recovered = FilePickerState.restore(appContext);
                    if (recovered != null) {
                        // Setting the flag makes the later finish call take the lost data path.
                        FilePickerState.awaitingResult = true;
                    }
                }
                if (recovered == null) return false;
                this.fileType = recovered.fileType;
                this.maxFiles = recovered.maxFiles;
                this.allowedExtensions = recovered.extensions;
            }
            // -1 delivers, 0 cancels and any other code fails; for example, code 5 fails with the
            // message "The picker ended with result code 5."
            DeliveryOutcome outcome = resultCode == -1
                    ? DeliveryOutcome.DELIVER
                    : resultCode == 0 ? DeliveryOutcome.CANCEL : DeliveryOutcome.FAIL;
            switch (outcome) {
                case DELIVER:
                    dismissLoading(true);
                    CoroutineDispatcher dispatcher = Dispatchers.getIO();
                    Coroutines.launch(
                            CoroutineScopeKt.CoroutineScope(dispatcher),
                            new PickFilesCoroutine(
                                    data,
                                    this,
                                    allowedExtensions,
                                    activity,
                                    maxFiles,
                                    fileType == null ? "" : fileType));
                    return true;
                case CANCEL:
                    finishWithResult(null);
                    return true;
                case FAIL:
                    finishWithError(
                            "unknown_result",
                            "The picker ended with result code "
                                    + resultCode
                                    + ".");
                    return true;
                default:
                    ThrowHelper.throwDefaultException();
                    return false;
            }
        }

        // Save dialog result.
        if (requestCode == 20305) {
            // Unlike the picker path, nothing is restored here when pendingResult is null.
            Uri location = (data != null) ? data.getData() : null;

            // -1 delivers only with a location; 0 cancels even when a location is present.
            DeliveryOutcome outcome = resultCode == -1 && location != null
                    ? DeliveryOutcome.DELIVER
                    : resultCode == 0 ? DeliveryOutcome.CANCEL : DeliveryOutcome.FAIL;
            switch (outcome) {
                case DELIVER:
                    dismissLoading(true);
                    CoroutineDispatcher dispatcher = Dispatchers.getIO();
                    Coroutines.launch(
                            CoroutineScopeKt.CoroutineScope(dispatcher),
                            new ProcessInfoTask(this, location));
                    return true;
                case CANCEL:
                    finishWithResult(null);
                    return true;
                case FAIL:
                    // A save result with no location is a failed write, not a user cancel.
                    finishWithError(
                            "unknown_result",
                            "The save dialog ended without a location, with result code "
                                    + resultCode
                                    + ".");
                    return true;
                default:
                    ThrowHelper.throwDefaultException();
                    return false;
            }
        }

        // Any other request code is left unhandled.
        return false;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast to T a no-op, so the original throwable propagates; the return
        // type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
