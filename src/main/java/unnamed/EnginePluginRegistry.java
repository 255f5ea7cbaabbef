/*
 * Bundles three unrelated jobs behind one set of untyped fields, and each constructor decides what
 * those fields hold. The activity constructor sets up app-update installs: it keeps the activity,
 * a main-thread coroutine scope, a result registration and a broadcast receiver, which the
 * install, abandon and close methods use. The asset constructor holds an executor, a diagnostics
 * sink, an APK name, a profile file and an SDK-specific header, which asset reading and status
 * posting use. The engine constructor holds plugin maps, options and a plugin binding, which the
 * add, attach and detach methods use. Each method casts the fields to its own role's types, so
 * only call the methods that match the constructor used.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Trace;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Executor;

import unnamed.ResultUtils.Result;
import kotlin.Unit;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import st.nexoro.vpn.MainActivity;

public final class EnginePluginRegistry {
    public final Object host;
    public final Object engineHandle;
    /**
     * Engine constructor: a map from plugin class to activity-aware plugin. Activity role: the
     * pending update that detachAndClose fails with UPDATE_ABORTED. Asset constructor: the APK
     * name.
     */
    public Object activityAwarePlugins;
    /**
     * Engine constructor: the PluginBinding given to every plugin. Activity role: a reply that
     * detachAndClose answers with false. Asset constructor: the profile file.
     */
    public Object pendingReply;
    /**
     * Non-null means attached. attachToActivity sets it and releaseEngineRefs clears it.
     */
    public Object lifecycleHandle;
    public Object receiver;
    /**
     * In the activity role, detachAndClose unregisters the receiver only while this is true and
     * then clears it. In the engine role, it chooses the reattach callback in attachToActivity.
     */
    public boolean reattaching;
    /**
     * Engine constructor: the RegistryOptions. Asset constructor: the SDK header bytes, or null.
     * clearCallbacks reads it as a PlatformViewHost and nulls it.
     */
    public Object sessionState;

    public EnginePluginRegistry(MainActivity activity) {
        super();
        this.host = activity;
        // A supervisor job stops one failed child coroutine from cancelling the others. The
        // immediate main dispatcher runs work inline when the caller is already on the main
        // thread. detachAndClose cancels this scope.
        CompletableJob job = SupervisorKt.SupervisorJob(null);
        this.engineHandle = ServiceBase.createScope(job.plus(Dispatchers.getMain().getImmediate()));
        ActivityResultContractAdapter contract = new ActivityResultContractAdapter((byte) 2);
        // Stored in lifecycleHandle, so isAttachedToActivity reports true in this role from
        // construction onward.
        this.lifecycleHandle = activity.registerForResult(new UpdateChannelHandler(this), contract);
        // Not registered here; detachAndClose unregisters it only when reattaching is set.
        this.receiver = new ActionReceiver(this, (byte) 0);
    }

    public EnginePluginRegistry(AssetManager assets, Executor executor, InstallDiagnostics diagnostics, String apkName, File profileFile) {
        super();
        this.reattaching = false;
        this.host = executor;
        this.engineHandle = diagnostics;
        this.activityAwarePlugins = apkName;
        this.pendingReply = profileFile;
        // Picks a header by SDK level. Levels 31 and up share one, and levels 24-25, 26, 27 and
        // 28-30 each get their own; anything below 24 gets null. For example, SDK 29 falls in the
        // 28-30 group and gets HEADER_API28.
        int sdk = Build.VERSION.SDK_INT;
        byte[] header;
        if (sdk >= Build.VERSION_CODES.S) {
            header = ParcelWriter.HEADER_API31;
        } else {
            switch (sdk) {
                case Build.VERSION_CODES.N:
                case Build.VERSION_CODES.N_MR1:
                    header = ParcelWriter.HEADER_API24;
                    break;
                case Build.VERSION_CODES.O:
                    header = ParcelWriter.HEADER_API26;
                    break;
                case Build.VERSION_CODES.O_MR1:
                    header = ParcelWriter.HEADER_API27;
                    break;
                case Build.VERSION_CODES.P:
                case Build.VERSION_CODES.Q:
                case Build.VERSION_CODES.R:
                    header = ParcelWriter.HEADER_API28;
                    break;
                default:
                    header = null;
                    break;
            }
        }
        this.sessionState = header;
    }

    public EnginePluginRegistry(Context context, FlutterEngineHolder engine, RegistryOptions options) {
        super();
        this.host = new HashMap<>();
        this.activityAwarePlugins = new HashMap<>();
        this.reattaching = false;
        new HashMap<>();
        new HashMap<>();
        new HashMap<>();
        this.engineHandle = engine;
        this.sessionState = options;
        Messenger messenger = engine.messenger;
        ChannelHandle defaultHandle = engine.platformViews.defaultHandle;
        // This single PluginBinding, made from the context, engine and messenger, is the one
        // addPlugin passes to each plugin's onAttachedToEngine.
        this.pendingReply = new PluginBinding(context, engine, messenger);
    }

    /**
     * A null array counts as no signatures and yields an empty set. Each signature's encoded bytes
     * get a fresh SHA-256 digest, which ByteArrays.joinToString turns into a string with an empty
     * separator. The strings are then gathered into a set, so identical signatures add one entry.
     */
    public static Set computeSigningHashes(Signature[] signatures) throws IOException, NoSuchAlgorithmException {
        if (signatures == null) {
            signatures = new Signature[0];
        }
        ArrayList hashes = new ArrayList<>(signatures.length);
        for (Signature signature : signatures) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            digest.getClass();
            hashes.add(ByteArrays.joinToString(digest, "", new ValueMapper((byte) 2), 30));
        }
        return ListUtils.joinToSet(hashes);
    }

    /**
     * Before API 26 there is no per-app install permission, so the answer is true. From API 26 on,
     * it asks the package manager whether this app may request installs.
     */
    public boolean canInstallPackages() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ((MainActivity) this.host).getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Commits an already-written installer session and routes its result to a broadcast that is
     * limited to this app's package and carries the session id. Using the session id as the
     * request code gives each session its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes the
     * extras of an existing one. If commit throws, the session and the exception go to
     * ParcelWriter.closeSuppressed before the exception is rethrown; otherwise the session is
     * closed after commit.
     */
    public void commitInstall(int sessionId) throws IOException {
        Intent intent = new Intent("st.nexoro.vpn.action.APP_UPDATE_STATUS");
        Context context = (MainActivity) this.host;
        Intent statusIntent = intent.setPackage(context.getPackageName()).putExtra("st.nexoro.vpn.extra.APP_UPDATE_SESSION", sessionId);
        statusIntent.getClass();
        // The installer fills in the status extras, so the intent has to stay mutable on API 31+.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, statusIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
        PackageInstaller.Session session = context.getPackageManager().getPackageInstaller().openSession(sessionId);
        try {
            session.commit(pendingIntent.getIntentSender());
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                ParcelWriter.closeSuppressed(session, e);
            }
        }
        session.close();
    }

    /**
     * Any failure from abandoning is discarded, so the caller gets no signal about whether the
     * session existed.
     */
    public void abandonSession2(int sessionId) {
        try {
            ((MainActivity) this.host).getPackageManager().getPackageInstaller().abandonSession(sessionId);
            Result.constructor_impl(Unit.INSTANCE);
        } catch (Throwable e) {
            ResultUtils.discardFailure(e);
        }
    }

    /**
     * Tears down the update role in a fixed order. It drops the PlatformViewHost handler,
     * unregisters the receiver if flagged, answers the pending reply with false and fails the
     * pending update with UPDATE_ABORTED, and cancels the coroutine scope last. Reply failures are
     * logged under AppUpdate rather than thrown, so each step still runs.
     */
    public void detachAndClose() {
        this.clearCallbacks();
        if (this.reattaching) {
            try {
                ((MainActivity) this.host).unregisterReceiver((ActionReceiver) this.receiver);
                Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable e) {
                ResultUtils.discardFailure(e);
            }
            this.reattaching = false;
        }

        ReplyChannel reply = (ReplyChannel) this.pendingReply;
        if (reply != null) {
            Object outcome;
            try {
                reply.success(Boolean.FALSE);
                outcome = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable e) {
                outcome = ResultUtils.createFailure(e);
            }
            Throwable failure = Result.exceptionOrNull_impl(outcome);
            if (failure != null) {
                Log.w("AppUpdate", "late update reply was rejected", failure);
            }
        }

        // Cleared even when answering failed, so a second call does not reply again.
        this.pendingReply = null;
        PendingUpdate update = (PendingUpdate) this.activityAwarePlugins;
        if (update != null) {
            Object outcome;
            try {
                ((ReplyChannel) update.reply).error("UPDATE_ABORTED", "activity closed", null);
                outcome = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable e) {
                outcome = ResultUtils.createFailure(e);
            }
            Throwable failure = Result.exceptionOrNull_impl(outcome);
            if (failure != null) {
                Log.w("AppUpdate", "late update reply was rejected", failure);
            }
        }

        this.activityAwarePlugins = null;
        ServiceBase.cancel((CoroutineScope) this.engineHandle);
    }

    /**
     * Acts only when attached. Each activity-aware plugin gets onDetachedFromActivity before
     * releaseEngineRefs drops the activity references. The trace section is ended on both the
     * success and the failure path, and a failure to end it is attached as suppressed to the
     * original error.
     */
    public void detachFromActivity() {
        if (this.isAttachedToActivity()) {
            Trace.beginSection("FlutterEngineConnectionRegistry#detachFromActivity");
            try {
                for (ActivityAwarePlugin plugin : (Collection<ActivityAwarePlugin>) ((HashMap) this.activityAwarePlugins).values()) {
                    plugin.onDetachedFromActivity();
                }
                this.releaseEngineRefs();
            } catch (Throwable e) {
                try {
                    Trace.endSection();
                } catch (Throwable suppressed) {
                    e.addSuppressed(suppressed);
                }
                throw e;
            }
            Trace.endSection();
        } else {
            Log.e("FlutterEngineCxnRegstry", "Attempted to detach plugins from an Activity when no Activity was attached.");
        }
    }

    /**
     * Undoes attachToActivity. It clears the activity references on the platform-view and texture
     * coordinators, releases any output Surface, and nulls lifecycleHandle and receiver. Nulling
     * views.handler and surfaces.activity lets a later attachToActivity pass its single-target
     * checks, and nulling lifecycleHandle makes isAttachedToActivity false.
     */
    public void releaseEngineRefs() {
        FlutterEngineHolder engine = (FlutterEngineHolder) this.engineHandle;
        PlatformViewsCoordinator views = engine.platformViews;
        ChannelHandle handle = views.handle;
        if (handle != null) {
            handle.activity = null;
        }

        views.reset();
        views.handle = null;
        views.handler = null;
        views.channel = null;
        SurfaceViewsCoordinator surfaces = engine.textures;
        ReducerHolder connection = surfaces.connection;
        if (connection != null) {
            connection.activity = null;
        }

        Surface output = surfaces.output;
        if (output != null) {
            // Releasing the Surface frees its buffers now rather than whenever it is
            // garbage-collected.
            output.release();
            surfaces.output = null;
            surfaces.format = null;
        }

        surfaces.connection = null;
        surfaces.activity = null;
        this.lifecycleHandle = null;
        this.receiver = null;
    }

    /**
     * Unlike calling detachFromActivity directly, this logs nothing when no activity is attached.
     */
    public void detachIfAttached() {
        if (this.isAttachedToActivity()) {
            this.detachFromActivity();
        }
    }

    /**
     * API 28 and up request signing certificates; earlier levels request the legacy signatures
     * flag. On API 33 and up the flag goes through the PackageInfoFlags overload, which replaces
     * the deprecated int overload.
     */
    public PackageInfo getPackageInfoCompat(PackageManager packageManager) throws PackageManager.NameNotFoundException {
        Context context = (MainActivity) this.host;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? packageManager.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(((long) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES)))) : packageManager.getPackageInfo(context.getPackageName(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
    }

    /**
     * From API 28 on, returns the full long version code, whose upper 32 bits hold
     * versionCodeMajor. Earlier levels widen the int versionCode.
     */
    public static long getVersionCodeCompat(PackageInfo packageInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : ((long) packageInfo.versionCode);
    }

    /**
     * Attachment is tracked only by lifecycleHandle being non-null.
     */
    public boolean isAttachedToActivity() {
        return this.lifecycleHandle != null;
    }

    /**
     * openFd works only for assets stored uncompressed in the APK. When it fails with a message
     * that mentions compression, the diagnostics sink is told through onCompressedProfile. Every
     * FileNotFoundException yields null, while other IOExceptions reach the caller.
     */
    public FileInputStream openAssetStream(AssetManager assets, String assetName) throws IOException {
        try {
            return assets.openFd(assetName).createInputStream();
        } catch (FileNotFoundException ex) {
            String message = ex.getMessage();
            if (message != null && message.contains("compressed")) {
                ((InstallDiagnostics) this.engineHandle).onCompressedProfile();
            }

            return null;
        }
    }

    /**
     * Stores the binding and lifecycle first, which makes isAttachedToActivity true, then wires
     * both platform-view coordinators to the activity, renderer and messenger. Each coordinator
     * throws an AssertionError if it is still bound to an earlier target, so releaseEngineRefs has
     * to run between attachments.
     */
    public void attachToActivity(Activity activity, ActivityLifecycle lifecycle) {
        this.receiver = new ActivityBinding(activity, lifecycle);
        this.lifecycleHandle = lifecycle;
        if (!((RegistryOptions) this.sessionState).skipIntentRead) {
            activity.getIntent();
        }

        FlutterEngineHolder engine = (FlutterEngineHolder) this.engineHandle;
        engine.platformViews.getClass();
        PlatformViewHost controllers = engine.platformViewHost;
        io.flutter.embedding.engine.renderer.FlutterRenderer renderer = engine.renderer;
        Messenger messenger = engine.messenger;
        PlatformViewsCoordinator views = (PlatformViewsCoordinator) controllers.first;
        if (views.handler != null) {
            throw new AssertionError("A PlatformViewsController can only be attached to a single output target.\nattach was called while the PlatformViewsController was already attached.");
        }
        views.handler = activity;
        views.channel = renderer;
        views.handle = new ChannelHandle(messenger);
        SurfaceViewsCoordinator surfaces = (SurfaceViewsCoordinator) controllers.second;
        if (surfaces.activity != null) {
            throw new AssertionError("A PlatformViewsController can only be attached to a single output target.\nattach was called while the PlatformViewsController was already attached.");
        }
        surfaces.activity = activity;
        (surfaces.connection = new ReducerHolder(messenger, (byte) 10)).activity = surfaces.channelHandler;
        views.handle.activity = controllers;
        // Plugins added before attachment are notified here; plugins added later are attached by
        // addPlugin.
        for (ActivityAwarePlugin plugin : (Collection<ActivityAwarePlugin>) ((HashMap) this.activityAwarePlugins).values()) {
            if (this.reattaching) {
                plugin.onReattachedToActivityForConfigChanges((ActivityBinding) this.receiver);
            } else {
                plugin.onAttachedToActivity((ActivityBinding) this.receiver);
            }
        }

        // Reset, so the next attachment counts as a fresh one unless the flag is set again.
        this.reattaching = false;
    }

    /**
     * Hands the user id and status to PostStatusTask on the stored executor, so that executor
     * decides which thread runs it.
     */
    public void postStatus(int userId, Serializable status) {
        ((Executor) this.host).execute(new PostStatusTask(this, userId, status));
    }

    /**
     * Drops the handler on the PlatformViewHost held in sessionState and ignores any failure. It
     * then forgets the host, so later calls change nothing.
     */
    public void clearCallbacks() {
        try {
            PlatformViewHost state = (PlatformViewHost) this.sessionState;
            Unit unit;
            if (state != null) {
                state.setHandler(null);
                unit = Unit.INSTANCE;
            } else {
                unit = null;
            }

            Result.constructor_impl(unit);
        } catch (Throwable e) {
            ResultUtils.discardFailure(e);
        }

        this.sessionState = null;
    }

    /**
     * Plugins are keyed by class, so a second instance of an already registered class is only
     * logged and never attached. Otherwise the plugin is stored before onAttachedToEngine runs. An
     * activity-aware plugin is also attached at once if an activity is already present. Tracing
     * ends the section on both paths, as in detachFromActivity.
     */
    public void addPlugin(EnginePlugin plugin) {
        HashMap plugins = (HashMap) this.host;
        Trace.beginSection("FlutterEngineConnectionRegistry#add ".concat(plugin.getClass().getSimpleName()));
        try {
            if (plugins.containsKey(plugin.getClass())) {
                Log.w("FlutterEngineCxnRegstry", "Attempted to register plugin (" + plugin + ") but it was already registered with this FlutterEngine (" + this.engineHandle + ").");
            } else {
                plugin.toString();
                plugins.put(plugin.getClass(), plugin);
                plugin.onAttachedToEngine((PluginBinding) this.pendingReply);
                if (plugin instanceof ActivityAwarePlugin) {
                    ActivityAwarePlugin aware = (ActivityAwarePlugin) plugin;
                    ((HashMap) this.activityAwarePlugins).put(plugin.getClass(), aware);
                    if (this.isAttachedToActivity()) {
                        aware.onAttachedToActivity((ActivityBinding) this.receiver);
                    }
                }
            }
        } catch (Throwable e) {
            try {
                Trace.endSection();
            } catch (Throwable suppressed) {
                e.addSuppressed(suppressed);
            }

            throw e;
        }

        Trace.endSection();
    }
}
