/*
 * Handles method calls on an update channel: reporting device and install capabilities, opening
 * the settings screen that allows installing unknown apps, and starting a verified install. State
 * lives in the registry: the host activity, a single pending permission reply, a pending update
 * marker and the coroutine scope. A permission request stores its reply and launches settings;
 * onResult later answers it with whether installs are now allowed. Failures in reading package
 * info, launching settings, checking connectivity and late replies are caught as results and
 * turned into defaults, error replies or logs.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import unnamed.ResultUtils.Result;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;

import st.nexoro.vpn.MainActivity;

public final class UpdateChannelHandler implements CallHandler, LaunchResultCallback {
    public final EnginePluginRegistry plugin;

    public UpdateChannelHandler(EnginePluginRegistry plugin) {
        this.plugin = plugin;
    }

    // Any result from the settings screen answers a pending permission request.
    @Override
    public void onResult(Object obj) {
        IntentResult launchResult = (IntentResult) obj;
        EnginePluginRegistry enginePluginRegistry = this.plugin;
        ReplyChannel replyChannel = (ReplyChannel) enginePluginRegistry.pendingReply;
        if (replyChannel != null) {
            // Cleared before replying so a later result cannot answer the same request twice, and
            // new requests are no longer rejected as busy.
            enginePluginRegistry.pendingReply = null;
            Object result;
            try {
                // Answers with the permission state as it is now; if replying throws, the error is
                // only logged.
                replyChannel.success(Boolean.valueOf(enginePluginRegistry.canInstallPackages()));
                result = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable error) {
                result = ResultUtils.createFailure(error);
            }
            Throwable failure = Result.exceptionOrNull_impl(result);
            if (failure != null) {
                Log.w("VpnUpdate", "late update reply was rejected", failure);
            }
        }
    }

    @Override
    public void onMethodCall(CodecPayload call, ReplyChannel reply) {
        EnginePluginRegistry enginePluginRegistry = this.plugin;
        enginePluginRegistry.getClass();
        call.getClass();
        MainActivity mainActivity = (MainActivity) enginePluginRegistry.host;
        String method = (String) call.method;
        // Dispatch compares the name's hash first and confirms each hit with equals; unknown
        // names, or a hash match whose equals fails, end at notImplemented.
        int hashCode = method.hashCode();
        if (hashCode != -1487597642) {
            if (hashCode != -767559520) {
                if (hashCode == 1957569947 && method.equals("install")) {
                    String path = (String) call.argument("path");
                    String sha256 = (String) call.argument("sha256");
                    Number number = (Number) call.argument("versionCode");
                    // Any numeric versionCode is accepted and widened to long; a missing one stays
                    // null and fails the check below.
                    Long versionCode = number != null ? Long.valueOf(number.longValue()) : null;
                    // All four values are required and the sha256 must match the pattern; anything
                    // else is reported as an invalid artifact.
                    if (!(path == null || sha256 == null || !UpdateValidation.sha256Pattern.matches(sha256) || versionCode == null)) {
                        // Only one install at a time: a stored pending update makes the call fail
                        // as busy before the permission is checked.
                        if ((PendingUpdate) enginePluginRegistry.activityAwarePlugins != null) {
                            reply.error("UPDATE_BUSY", "install already in progress", null);
                            return;
                        } else if (!enginePluginRegistry.canInstallPackages()) {
                            reply.error("UPDATE_PERMISSION_REQUIRED", "install unknown apps is off", null);
                            return;
                        } else {
                            // The reply is passed to the staging coroutine, so this method returns
                            // without answering it.
                            Coroutines.launch((CoroutineScope) enginePluginRegistry.engineHandle, new UpdateStagingCoroutine(enginePluginRegistry, reply, path, sha256, versionCode));
                            return;
                        }
                    }
                    reply.error("UPDATE_ARTIFACT_INVALID", "arguments", null);
                    return;
                }
            } else if (method.equals("openInstallPermission")) {
                // If installs are already allowed, settings are not opened and true is returned at
                // once.
                if (enginePluginRegistry.canInstallPackages()) {
                    reply.success(Boolean.TRUE);
                    return;
                } else if ((ReplyChannel) enginePluginRegistry.pendingReply != null) {
                    reply.error("UPDATE_BUSY", "permission request already open", null);
                    return;
                } else {
                    // Stored before launching so onResult can answer it when settings
                    // return.
                    enginePluginRegistry.pendingReply = reply;
                    Object launchResult;
                    try {
                        ((PermissionLauncher) enginePluginRegistry.lifecycleHandle).launch(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName())));
                        launchResult = Result.constructor_impl(Unit.INSTANCE);
                    } catch (Throwable error) {
                        launchResult = ResultUtils.createFailure(error);
                    }
                    if (Result.isFailure_impl(launchResult)) {
                        Log.w("VpnUpdate", "unknown-sources settings unavailable", Result.exceptionOrNull_impl(launchResult));
                        // Clearing the stored reply on failure keeps later requests from being
                        // rejected as busy.
                        enginePluginRegistry.pendingReply = null;
                        reply.error("UPDATE_PERMISSION_UNAVAILABLE", "settings screen unavailable", null);
                        return;
                    }
                    // On success the reply stays pending until onResult answers it.
                    return;
                }
            }
        } else if (method.equals("capabilities")) {
            // Seven name-value pairs are built and turned into one map reply.
            CacheKey[] entries = new CacheKey[7];
            entries[0] = new CacheKey("distribution", "direct");
            Integer sdkInt = Build.VERSION.SDK_INT;
            entries[1] = new CacheKey("sdkInt", sdkInt);
            String[] abis = Build.SUPPORTED_ABIS;
            abis.getClass();
            entries[2] = new CacheKey("supportedAbis", ByteArrays.toList(abis));
            Object versionResult;
            try {
                PackageManager packageManager = mainActivity.getPackageManager();
                packageManager.getClass();
                // If reading the installed package info throws, versionCode falls back to 0.
                versionResult = Result.constructor_impl(EnginePluginRegistry.getVersionCodeCompat(enginePluginRegistry.getPackageInfoCompat(packageManager)));
            } catch (Throwable error) {
                versionResult = ResultUtils.createFailure(error);
            }
            if (Result.isFailure_impl(versionResult)) {
                versionResult = 0L;
            }
            entries[3] = new CacheKey("versionCode", Long.valueOf(((Number) versionResult).longValue()));
            entries[4] = new CacheKey("canRequestInstalls", Boolean.valueOf(enginePluginRegistry.canInstallPackages()));
            // Silent updates are reported as true only on API level 31 (S) and above; for example,
            // level 30 gives false.
            entries[5] = new CacheKey("silentUpdates", Boolean.valueOf(sdkInt >= Build.VERSION_CODES.S));
            Object meteredResult;
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService(ConnectivityManager.class);
                // Without a connectivity service the network is treated as metered.
                meteredResult = Result.constructor_impl(connectivityManager != null ? Boolean.valueOf(connectivityManager.isActiveNetworkMetered()) : true);
            } catch (Throwable error) {
                meteredResult = ResultUtils.createFailure(error);
            }
            if (Result.isFailure_impl(meteredResult)) {
                // A failed metered check also counts as metered.
                meteredResult = Boolean.TRUE;
            }
            Boolean metered = (Boolean) meteredResult;
            metered.getClass();
            entries[6] = new CacheKey("meteredNetwork", metered);
            reply.success(JsonUtils.mapOf(entries));
            return;
        }
        reply.notImplemented();
    }
}
