/*
 * Hosts the Flutter UI of a VPN app and connects it to Android. configureEngine opens method and
 * event channels on the engine's messenger, and cleanUpEngine and onDestroy close them again.
 * Commands from Dart run on ioScope through runCommand and reply at most once through
 * finishCommand. startVpnService checks the staged config, stores a copy in the shared
 * ConfigHandoff table under its lock, and sends the service only a numeric ticket. Network changes
 * come from a ConnectivityManager callback and are posted to the main thread, while intents and
 * exit records are turned into routes and diagnostic maps.
 */
package st.nexoro.vpn;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ResultUtils.Result;
import kotlin.Unit;

import unnamed.ActionReceiver;
import unnamed.ActivityInitializers;
import unnamed.ActivityManagerQuery;
import unnamed.AndroidWrappers;
import unnamed.ChannelCleanupRef;
import unnamed.ChannelDrainTask;
import unnamed.CharUtils;
import unnamed.ClearChannelsRef;
import unnamed.CommandError;
import unnamed.CommandResult;
import unnamed.ConfigHandoff;
import unnamed.ConfigHandoffEntry;
import unnamed.ConfigRejection;
import unnamed.ConfigResult;
import unnamed.Coroutines;
import unnamed.CredentialProvider;
import kotlin.collections.EmptyList;
import unnamed.EngineMessenger;
import unnamed.EventChannelHost;
import unnamed.ExitComparator;
import unnamed.FlutterEngineHolder;
import unnamed.FlutterFragmentRef;
import unnamed.FlutterLoaderState;
import unnamed.FragmentHostRef;
import unnamed.FunctionRef;
import unnamed.HostActivity;
import unnamed.InterfaceState;
import unnamed.IteratorWrapper;
import unnamed.JsonUtils;
import unnamed.Provider;
import unnamed.ListUtils;
import unnamed.LogResult;
import unnamed.MainDispatcherLoader;
import unnamed.MessageHandler;
import unnamed.NexoroAndroidCallbacks;
import unnamed.CacheKey;
import unnamed.NetworkMonitor;
import unnamed.DiagnosticsSupport;
import unnamed.NoticeManager;
import unnamed.NoticeOpenTask;
import unnamed.ParcelWriter;
import unnamed.PermissionLauncher;
import unnamed.PlatformViewHost;
import unnamed.RendererChoice;
import unnamed.RendererSelector;
import unnamed.RendererType;
import unnamed.ReplyChannel;
import unnamed.ReplyTarget;
import unnamed.ActivityResultContractAdapter;
import unnamed.ResultSink;
import unnamed.ResultUtils;
import unnamed.RouteHook;
import unnamed.ScopeExceptionHandler;
import unnamed.ScopeUtils;
import unnamed.ServiceBase;
import unnamed.Sequences;
import unnamed.SessionHandle;
import unnamed.SharedHelpers;
import unnamed.ShortcutPublisher;
import unnamed.EventJournal;
import unnamed.StringUtils;
import unnamed.TaskRunnable;
import unnamed.ThrowHelper;
import unnamed.Tombstone;
import unnamed.TombstoneReader;
import unnamed.NetworkUpdate;
import unnamed.EnginePluginRegistry;
import unnamed.UpdateChannelHandler;
import unnamed.VersionInfo;
import unnamed.ViewHost;
import unnamed.VpnCommand;
import unnamed.VpnCommandCallback;
import unnamed.ValueMapper;
import unnamed.VpnCommandTask;
import unnamed.WatchdogTask;

import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * Pending start, stop and permission replies wait in fields until a result arrives or onDestroy
 * fails them. The staged config fields stay set from the time a start is staged until
 * startVpnService hands them off, or until failPendingStart or onDestroy clears them.
 */
public final class MainActivity extends HostActivity {
    /**
     * Static, so every instance in the process shares it. Once it is set, a recreated activity
     * does not prompt for notifications again until the process restarts.
     */
    public static boolean notificationPermissionRequested;
    public Long pendingStartTime;
    public Long pendingStopTime;
    public PlatformViewHost passkeyChannel;
    public PlatformViewHost driveCipherChannel;
    public PlatformViewHost vpnChannel;
    public EventChannelHost vpnEventChannel;
    public PlatformViewHost deviceChannel;
    public SessionHandle session;
    /**
     * Raw configuration staged for the next start. startVpnService needs it and pendingConfigExtra
     * to be non-null, and checks it against pendingConfigLabel, which serves as the profile id.
     */
    public byte[] pendingConfigBytes;
    public byte[] pendingConfigExtra;
    public String pendingConfigLabel;
    /**
     * Copied into the handoff entry. It is reset to 0 wherever the staged config is cleared.
     */
    public int pendingConfigFlags;
    /**
     * Set only after the service start call returned without throwing.
     */
    public boolean serviceStartRequested;
    /**
     * Route chosen by a shortcut or notice intent. Being volatile, a write here is visible to
     * whichever thread reads it next. The intent handlers only ever write non-null values to it.
     */
    public volatile String pendingRoute;
    /**
     * Non-null only while a registration made by startNetworkMonitoring is in place. It also
     * guards against registering a second callback.
     */
    public NetworkMonitor networkCallback;
    /**
     * Reply for the VPN start in progress. Its replyTarget is stored with the handoff entry.
     * failPendingStart and onDestroy reply to it and null it.
     */
    public ResultSink pendingStartResult;
    public ResultSink pendingStopResult;
    /**
     * Reply for an open VPN permission request. onDestroy sends it a cancellation error and then
     * drops it.
     */
    public ReplyChannel pendingPermissionResult;
    public Long lastStatsTime;
    /**
     * Supplies the watchdog holder. The holder's buffer field holds the running watchdog thread,
     * or null while the activity is paused.
     */
    public final Provider watchdog;
    public final String logTag;
    /**
     * Main-looper handler. postStatusUpdate posts through it, so network updates reach the main
     * thread whatever thread the callback ran on.
     */
    public final Handler mainHandler;
    /**
     * Background scope made of a SupervisorJob, the IO dispatcher and an exception handler bound
     * to this activity. The SupervisorJob means one failing child does not cancel its siblings.
     * onDestroy cancels the scope.
     */
    public final CoroutineScope ioScope;
    /**
     * Commands started by runCommand that have not been finished yet. finishCommand removes each
     * one, and onDestroy finishes whatever is still left.
     */
    public final ConcurrentHashMap.KeySetView activeCommands;
    public final ConcurrentHashMap.KeySetView activeRequests;
    /**
     * Scope on the immediate main dispatcher, handed to the passkey helper in configureEngine. It
     * is cancelled in onDestroy.
     */
    public final CoroutineScope mainScope;
    /**
     * Records the engine whose channels are open, and its onClear runs clearFlutterChannels. Every
     * caller nulls engine before invoking onClear, so a second call for the same engine finds null
     * and does not clear again.
     */
    public final ChannelCleanupRef channelCleanup;
    public final InterfaceState networkSnapshot;
    /**
     * Generation counter and maps shared with the network callback. startNetworkMonitoring
     * advances it, and stopNetworkMonitoring or a failed registration resets it.
     */
    public final TombstoneReader networkTracker;
    /**
     * Bound references to this activity's handleVpnStatus and handleVpnStats, built once for each
     * instance.
     */
    public final FunctionRef vpnStatusHandler;
    public final FunctionRef vpnStatsHandler;
    public final char startTimeoutMs;
    public final short statsIntervalMs;
    public final EnginePluginRegistry appUpdateBridge;
    public final PermissionLauncher vpnPermissionLauncher;
    public final PermissionLauncher notificationPermissionLauncher;

    /**
     * Builds all the fixed state: the two scopes, channel cleanup, network tracking, handler
     * references and result launchers. The channels themselves are created later in
     * configureEngine, once an engine exists.
     */
    public MainActivity() {
        ActivityInitializers watchdogInitializer = new ActivityInitializers(this, (byte) 3);
        watchdog = new Provider(watchdogInitializer);
        logTag = "NexoroMain";
        mainHandler = new Handler(Looper.getMainLooper());
        ScopeExceptionHandler ioExceptionHandler = new ScopeExceptionHandler(this, (byte) 0);
        CompletableJob ioJob = SupervisorKt.SupervisorJob(null);
        CoroutineDispatcher defaultDispatcher = Dispatchers.getDefault();
        ioScope = ServiceBase.createScope(ioJob.plus(Dispatchers.getIO()).plus(ioExceptionHandler));
        activeCommands = ConcurrentHashMap.newKeySet();
        activeRequests = ConcurrentHashMap.newKeySet();
        ScopeExceptionHandler mainExceptionHandler = new ScopeExceptionHandler(this, (byte) 1);
        mainScope = ServiceBase.createScope(SupervisorKt.SupervisorJob(null).plus(MainDispatcherLoader.mainDispatcher.immediate).plus(mainExceptionHandler));
        channelCleanup = new ChannelCleanupRef(new ClearChannelsRef(0, this, MainActivity.class, "clearFlutterChannels", "clearFlutterChannels()V", 0, (byte) 0));
        networkSnapshot = new InterfaceState();
        networkTracker = new TombstoneReader();
        vpnStatusHandler = new FunctionRef(1, this, MainActivity.class, "handleVpnStatus",
                "handleVpnStatus(Lst/nexoro/vpn/VpnStatusSnapshot;)V", 0, (byte) 2);
        vpnStatsHandler = new FunctionRef(1, this, MainActivity.class, "handleVpnStats",
                "handleVpnStats(Lst/nexoro/vpn/VpnTrafficStatsSnapshot;)V", 0, (byte) 1);
        startTimeoutMs = '\uea60';
        statsIntervalMs = 15050;
        appUpdateBridge = new EnginePluginRegistry(this);
        ActivityResultContractAdapter vpnContract = new ActivityResultContractAdapter((byte) 2);
        // Each launcher is paired with a NexoroAndroidCallbacks bound to this activity. The byte
        // argument is 0 for the VPN permission launcher and 1 for the notification one.
        vpnPermissionLauncher = registerForResult(new NexoroAndroidCallbacks(this, (byte) 0), vpnContract);
        ActivityResultContractAdapter notificationContract = new ActivityResultContractAdapter((byte) 1);
        notificationPermissionLauncher = registerForResult(new NexoroAndroidCallbacks(this, (byte) 1), notificationContract);
    }

    // An internet-capable, non-VPN network that is not itself a VPN transport.
    public static boolean isUsableNetwork(NetworkCapabilities capabilities) {
        // Null capabilities count as unusable.
        if (capabilities != null) {
            boolean isVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            // A network must have all three properties to pass. For example, Wi-Fi with internet
            // passes, while a VPN network fails on either of the last two checks.
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) && !isVpn) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates whose changed flag is false are dropped, so an unchanged state posts nothing. Every
     * other update goes to the main handler wrapped in a TaskRunnable.
     */
    public final void postStatusUpdate(NetworkUpdate update) {
        if (!update.changed) {
            return;
        }
        TaskRunnable task = new TaskRunnable(this, update, (byte) 16);
        mainHandler.post(task);
    }

    /**
     * Registers a callback for non-VPN internet networks unless one is already registered. First
     * it opens a new generation: under the tracker lock it bumps limit and position and clears
     * both maps, and it nulls the snapshot's last value. This way no state from an earlier
     * registration carries over, and the new NetworkMonitor receives that generation value.
     */
    public final void startNetworkMonitoring() {
        if (networkCallback == null) {
            ConnectivityManager systemService = getSystemService(ConnectivityManager.class);
            if (systemService != null) {
                TombstoneReader tracker = this.networkTracker;
                long generation;
                synchronized (tracker) {
                    tracker.limit += 1L;
                    ((LinkedHashMap) tracker.input).clear();
                    ((LinkedHashMap) tracker.buffer).clear();
                    tracker.position += 1L;
                    generation = tracker.limit;
                }
                InterfaceState snapshot = this.networkSnapshot;
                synchronized (snapshot) {
                    snapshot.last = null;
                }
                NetworkMonitor callback = new NetworkMonitor(this, generation, systemService);
                // The request asks for the same INTERNET and NOT_VPN capabilities that
                // isUsableNetwork checks.
                NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
                Object result;
                try {
                    systemService.registerNetworkCallback(request, callback);
                    result = Result.constructor_impl(Unit.INSTANCE);
                } catch (Throwable e) {
                    result = ResultUtils.createFailure(e);
                }
                // If registration fails, the tracker is reset and networkCallback stays null, so a
                // later call can try again.
                if (!Result.isSuccess_impl(result)) {
                    this.networkTracker.reset();
                    return;
                }
                // The field is set only after registration succeeded.
                networkCallback = callback;
                TombstoneReader currentTracker = this.networkTracker;
                NetworkUpdate update;
                synchronized (currentTracker) {
                    // If limit still equals this generation, the current snapshot is posted. If
                    // something has moved limit on since then, staleSnapshot(generation) is built
                    // instead.
                    update = currentTracker.limit == generation ? currentTracker.snapshot() : currentTracker.staleSnapshot(generation);
                }
                postStatusUpdate(update);
            }
        }
    }

    /**
     * Logs the reason and replies with VPN_CONFIG_REJECTED, putting the reason under the key
     * "reason". startVpnService uses the same shape for rejections found before any intent is
     * sent.
     */
    public final void reportRejectedConfig(ReplyChannel replyChannel, ConfigResult result) {
        ConfigRejection rejection = result.rejection;
        Log.w(logTag, "VPN config rejected: ".concat(rejection.reason));
        Map details = Collections.singletonMap("reason", rejection.reason);
        details.getClass();
        replyChannel.error("VPN_CONFIG_REJECTED", "VPN configuration was rejected", details);
    }

    /**
     * Sets pendingRoute from two intent actions. The UPDATE action is cleared and routes to
     * "update", so the same Intent no longer matches if it is handled again. A NOTICE intent needs
     * an id that matches noticeIdPattern; without one, nothing happens.
     */
    public final void handleNoticeIntent(Intent intent) {
        Map routes = NoticeManager.premiumLinks;
        String route = null;
        if (SharedHelpers.bothNullOrEqual(intent != null ? intent.getAction() : null, "st.nexoro.vpn.action.UPDATE")) {
            intent.setAction(null);
            route = "update";
        } else if (SharedHelpers.bothNullOrEqual(intent != null ? intent.getAction() : null, "st.nexoro.vpn.action.NOTICE")) {
            String noticeId = intent.getStringExtra("st.nexoro.vpn.extra.NOTICE_ID");
            if (noticeId != null) {
                if (!NoticeManager.noticeIdPattern.matches(noticeId)) {
                    noticeId = null;
                }
                if (noticeId != null) {
                    String noticeUrl = intent.getStringExtra("st.nexoro.vpn.extra.NOTICE_URL");
                    // Removing the id extra means handling this same intent again stops at the
                    // null check above.
                    intent.removeExtra("st.nexoro.vpn.extra.NOTICE_ID");
                    Context applicationContext = getApplicationContext();
                    // The notice id is handed to NoticeOpenTask on its own named thread, so the
                    // caller's thread is not held up.
                    Thread thread = new Thread(new NoticeOpenTask(applicationContext, noticeId));
                    thread.setName("nexoro-notice-opened");
                    thread.start();
                    // Only https URLs are opened in an external viewer. A failed start is logged
                    // and sets no route.
                    if (noticeUrl != null && noticeUrl.startsWith("https://")) {
                        Object openResult;
                        try {
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(noticeUrl)));
                            openResult = Result.constructor_impl(Unit.INSTANCE);
                        } catch (Throwable throwable) {
                            openResult = ResultUtils.createFailure(throwable);
                        }
                        Throwable openError = Result.exceptionOrNull_impl(openResult);
                        if (openError != null) {
                            Log.w("NexoroNotices", "notice link did not open", openError);
                        }
                    } else if (noticeUrl != null) {
                        // Any other URL serves as a key into premiumLinks. An unknown key yields
                        // null and leaves pendingRoute alone.
                        route = (String) NoticeManager.premiumLinks.get(noticeUrl);
                    }
                }
            }
        }
        // Only a non-null route is written, so an earlier route survives an intent that routes
        // nowhere.
        if (route != null) {
            pendingRoute = route;
        }
    }

    /**
     * Accepts the intent only with the SHORTCUT action and an id listed in SHORTCUT_IDS. A null
     * intent, another action, or a missing or unlisted id returns without any change.
     */
    public final void handleShortcutIntent(Intent intent) {
        List shortcutIds = ShortcutPublisher.SHORTCUT_IDS;
        String shortcutId;
        if (intent != null) {
            if (!SharedHelpers.bothNullOrEqual(intent.getAction(), "st.nexoro.vpn.action.SHORTCUT")) {
                intent = null;
            }
            if (intent != null) {
                shortcutId = intent.getStringExtra("st.nexoro.vpn.extra.SHORTCUT_ID");
                if (shortcutId == null || !ShortcutPublisher.SHORTCUT_IDS.contains(shortcutId)) {
                    shortcutId = null;
                }
            } else {
                shortcutId = null;
            }
        } else {
            shortcutId = null;
        }
        if (shortcutId == null) {
            return;
        }
        // pendingRoute is set before the try block, so a failure below cannot undo the routing.
        pendingRoute = shortcutId;
        try {
            // reportShortcutUsed is called only from N_MR1 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                getSystemService(ShortcutManager.class).reportShortcutUsed(shortcutId);
            }
            Iterator iterator = ((ArrayList) ViewHost.shortcutListeners(this)).iterator();
            if (!iterator.hasNext()) {
                Result.constructor_impl(Unit.INSTANCE);
                return;
            }
            if (iterator.next() == null) {
                Collections.singletonList(shortcutId);
                throw null;
            }
            throw new ClassCastException();
        } catch (Throwable e) {
            ResultUtils.discardFailure(e);
            return;
        }
    }

    /**
     * Prompts for POST_NOTIFICATIONS at most once in each process, and only while the stored
     * notification_prompted flag is false and the permission is not granted. Below TIRAMISU it
     * does nothing.
     */
    public final void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean permissionGranted = ViewHost.checkPermission(this, "android.permission.POST_NOTIFICATIONS") == 0;
            boolean promptAlreadyAsked;
            Object result;
            try {
                result = Result.constructor_impl(getSharedPreferences("nexoro_permission_state", Context.MODE_PRIVATE)
                        .getBoolean("notification_prompted", false));
            } catch (Throwable e) {
                result = ResultUtils.createFailure(e);
            }
            Throwable promptReadFailed = Result.exceptionOrNull_impl(result);
            if (promptReadFailed != null) {
                // If the preference cannot be read, the prompt counts as already asked, so a
                // storage failure never leads to a prompt.
                Log.w(logTag, "notification permission state unavailable", promptReadFailed);
                result = Boolean.TRUE;
            }

            promptAlreadyAsked = ((Boolean) result).booleanValue();
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !permissionGranted
                && !notificationPermissionRequested
                && !promptAlreadyAsked
            ) {
                // Set before launching, so a launch that throws is not retried in this process.
                notificationPermissionRequested = true;
                Object launchResult;
                try {
                    notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                    launchResult = Result.constructor_impl(Unit.INSTANCE);
                } catch (Throwable launchFailure) {
                    launchResult = ResultUtils.createFailure(launchFailure);
                }

                Throwable launchError = Result.exceptionOrNull_impl(launchResult);
                if (launchError != null) {
                    Log.w(logTag, "notification permission launcher unavailable", launchError);
                }
            }
        }
    }

    /**
     * Checks the staged config and passes it to the service. checkConfig runs on the profile id
     * and config, and checkPolicy runs on the extra only when checkConfig returned null. Any
     * non-null result fails the pending start with the reason, and nothing is sent.
     */
    public final void startVpnService() {
        Log.i(logTag, "startVpn: foreground service start requested");
        byte[] startConfig = pendingConfigBytes;
        byte[] startExtra = pendingConfigExtra;
        String startConfigLabel = pendingConfigLabel;
        // A missing label is passed as the profile id "".
        String startProfileId = startConfigLabel == null ? "" : startConfigLabel;
        ConfigResult blockingPreflight = ConfigResult.checkConfig(startProfileId, startConfig);
        if (blockingPreflight == null) {
            blockingPreflight = ConfigResult.checkPolicy(startExtra);
        }

        if (blockingPreflight != null) {
            Log.w(logTag, "VPN config rejected before Intent: ".concat(blockingPreflight.rejection.reason));
            Map rejectionDetails = Collections.singletonMap("reason", blockingPreflight.rejection.reason);
            rejectionDetails.getClass();
            failPendingStart("VPN_CONFIG_REJECTED", "VPN configuration was rejected", rejectionDetails);
            return;
        }

        Object handoffLock = ConfigHandoff.lock;
        // Past this point both config and extra must be non-null. Otherwise the helper is called
        // with "Required value was null." and the method returns.
        if (startConfig != null) {
            if (startExtra != null) {
                int flags = pendingConfigFlags;
                ResultSink pendingResult = this.pendingStartResult;
                // Null when no start reply is pending; otherwise the reply's target is stored with
                // the entry.
                ReplyTarget replyTarget = pendingResult != null ? pendingResult.replyTarget : null;
                long ticket;
                synchronized (ConfigHandoff.lock) {
                    // The sum is taken as a long, so two large arrays cannot overflow an int. A
                    // single request above 33892372 bytes throws IllegalArgumentException before
                    // any older entry is evicted.
                    long totalBytes = (long) startConfig.length + startExtra.length;
                    if (totalBytes > 33892372L) {
                        throw new IllegalArgumentException("handoff resource budget exceeded");
                    }
                    // Evict the oldest entries until the new one fits the count and byte budget.
                    while (true) {
                        LinkedHashMap entries = ConfigHandoff.entries;
                        if (entries.isEmpty()) {
                            break;
                        }
                        // With fewer than 4 entries, the bytes of all held entries are summed, and
                        // the loop stops if that sum plus the new size fits. With 4 or more
                        // entries, the oldest is removed without summing. For example, 30000000
                        // held plus 5000000 new is 35000000, which is over 33892372, so the oldest
                        // entry goes and the check runs again.
                        if (entries.size() < 4) {
                            Iterable values = entries.values();
                            values.getClass();
                            long heldBytes = 0L;
                            for (ConfigHandoffEntry entry : (Iterable<ConfigHandoffEntry>) values) {
                                heldBytes += (long) entry.config.length + entry.policy.length;
                            }
                            if (heldBytes + totalBytes <= 33892372L) {
                                break;
                            }
                        }
                        LinkedHashMap oldestEntries = ConfigHandoff.entries;
                        Set keys = oldestEntries.keySet();
                        keys.getClass();
                        // LinkedHashMap keeps insertion order, so the first key belongs to the
                        // oldest stored entry.
                        oldestEntries.remove(ListUtils.first(keys));
                    }
                    // The ticket is the counter value before the increment, so each stored entry
                    // gets its own increasing key.
                    ticket = ConfigHandoff.counter;
                    ConfigHandoff.counter = 1L + ticket;
                    Map map = ConfigHandoff.entries;
                    Long ticketKey = ticket;
                    // Copies are stored, so later changes to the staged arrays cannot reach the
                    // entry.
                    byte[] ownedConfig = Arrays.copyOf(startConfig, startConfig.length);
                    byte[] ownedExtra = Arrays.copyOf(startExtra, startExtra.length);
                    map.put(ticketKey, new ConfigHandoffEntry(ownedConfig, startProfileId, ownedExtra, flags, replyTarget));
                }
                // The staged fields are cleared once the entry is stored, so a second start call
                // does not reuse them.
                pendingConfigBytes = null;
                pendingConfigExtra = null;
                pendingConfigLabel = null;
                pendingConfigFlags = 0;
                Intent intent = new Intent(this, NexoroVpnService.class);
                intent.setAction("st.nexoro.vpn.START");
                // Only the ticket travels in the Intent; the config bytes stay in the handoff
                // table.
                intent.putExtra("configTicket", ticket);
                try {
                    // startForegroundService is used from O on, and startService on older
                    // versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AndroidWrappers.startForegroundService(this, intent);
                    } else {
                        startService(intent);
                    }
                    serviceStartRequested = true;
                    return;
                } catch (RuntimeException e) {
                    // The start was refused, so the handed-off config is dropped again.
                    synchronized (ConfigHandoff.lock) {
                        ConfigHandoffEntry removed = (ConfigHandoffEntry) ConfigHandoff.entries.remove(Long.valueOf(ticket));
                    }
                    // Only a RuntimeException is caught here. The pending start gets
                    // VPN_START_NOT_ALLOWED with no details.
                    Log.e(logTag, "foreground VPN service start rejected", e);
                    failPendingStart("VPN_START_NOT_ALLOWED", "Android did not allow the VPN service to start", null);
                    return;
                }
            }
            ThrowHelper.throwIllegalStateMessage("Required value was null.");
            return;
        }
        ThrowHelper.throwIllegalStateMessage("Required value was null.");
    }

    /**
     * Resets the tracker before unregistering. An unregister failure or a missing
     * ConnectivityManager is swallowed, and networkCallback is cleared in every case, so
     * startNetworkMonitoring can register again.
     */
    public final void stopNetworkMonitoring() {
        networkTracker.reset();
        ConnectivityManager systemService = getSystemService(ConnectivityManager.class);
        NetworkMonitor callback = networkCallback;
        if (callback != null) {
            Object result;
            try {
                Unit unit;
                if (systemService != null) {
                    systemService.unregisterNetworkCallback(callback);
                    unit = Unit.INSTANCE;
                } else {
                    unit = null;
                }
                result = Result.constructor_impl(unit);
            } catch (Throwable e) {
                result = ResultUtils.createFailure(e);
            }
            Result.box_impl(result);
        }
        networkCallback = null;
    }

    /**
     * Closes the drive cipher channel for any engine, clearing its handler and shutting down its
     * executor. The other channels are cleared only when this engine is the one channelCleanup
     * recorded, so detaching a stale engine leaves the current engine's channels open.
     */
    @Override
    public final void cleanUpEngine(FlutterEngineHolder engine) {
        engine.getClass();
        PlatformViewHost cipherToClose = driveCipherChannel;
        if (cipherToClose != null) {
            ((PlatformViewHost) cipherToClose.first).setHandler(null);
            ((ExecutorService) cipherToClose.second).shutdown();
        }
        driveCipherChannel = null;
        ChannelCleanupRef cleanup = channelCleanup;
        FlutterEngineHolder attachedEngine = (FlutterEngineHolder) cleanup.engine;
        if (attachedEngine == null || attachedEngine != engine) {
            return;
        }
        cleanup.engine = null;
        ((ClearChannelsRef) cleanup.onClear).invoke();
    }

    /**
     * Wires every channel for a newly configured engine. Channels of a previously recorded engine
     * are cleared first, and then this engine is recorded. Each setup drops the old handler or
     * executor before replacing it, so repeated calls leave only one live set.
     */
    @Override
    public final void configureEngine(FlutterEngineHolder engine) {
        engine.getClass();
        FlutterFragmentRef fragment = flutterFragment;
        if (fragment == null) {
            fragment = (FlutterFragmentRef) ((FragmentHostRef) fragments.host).fragmentManager.findFragmentByTag("flutter_fragment");
        }
        // Plugins are registered unless a flutter fragment is found whose delegate has
        // engineFromHost set.
        if (fragment == null || !fragment.delegate.engineFromHost) {
            ScopeUtils.registerPlugins(engine);
        }
        EventJournal.attach(this);
        ChannelCleanupRef cleanup = channelCleanup;
        cleanup.getClass();
        if (cleanup.engine != null) {
            cleanup.engine = null;
            ((ClearChannelsRef) cleanup.onClear).invoke();
        }
        cleanup.engine = engine;

        EngineMessenger messenger = engine.messenger;
        messenger.getClass();

        // App update channel
        EnginePluginRegistry bridgeChannel = appUpdateBridge;
        bridgeChannel.getClass();
        PlatformViewHost prevChannel = (PlatformViewHost) bridgeChannel.sessionState;
        if (prevChannel != null) {
            prevChannel.setHandler(null);
        }
        PlatformViewHost updateChannel = new PlatformViewHost(messenger, "nexoro/app_update");
        updateChannel.setHandler(new UpdateChannelHandler(bridgeChannel));
        bridgeChannel.sessionState = updateChannel;
        // The APP_UPDATE_STATUS receiver is registered only once per bridge. After that the flag
        // stays true, and later engines only replace the channel.
        if (!bridgeChannel.reattaching) {
            ViewHost.registerReceiver((MainActivity) bridgeChannel.host, (ActionReceiver) bridgeChannel.receiver, new IntentFilter("st.nexoro.vpn.action.APP_UPDATE_STATUS"), 4);
            bridgeChannel.reattaching = true;
        }

        // Drive cipher channel
        PlatformViewHost oldChannel = driveCipherChannel;
        if (oldChannel != null) {
            ((PlatformViewHost) oldChannel.first).setHandler(null);
            ((ExecutorService) oldChannel.second).shutdown();
        }
        messenger.getClass();
        PlatformViewHost newCipher = new PlatformViewHost();
        PlatformViewHost cipherChannel = new PlatformViewHost(messenger, "nexoro/drive_cipher");
        newCipher.first = cipherChannel;
        // Each new cipher channel gets its own two-thread pool, a main-thread handler and a
        // SecureRandom. The previous pool was shut down above.
        newCipher.second = Executors.newFixedThreadPool(2);
        Looper looper = Looper.getMainLooper();
        newCipher.third = new Handler(looper);
        newCipher.fourth = new SecureRandom();
        cipherChannel.setHandler(new MessageHandler(newCipher, (byte) 4));
        driveCipherChannel = newCipher;

        // Passkey channel
        CoroutineScope scope = this.mainScope;
        scope.getClass();
        PlatformViewHost passkeyHelper = new PlatformViewHost();
        passkeyHelper.first = this;
        passkeyHelper.second = scope;
        passkeyHelper.third = new CredentialProvider(this, (byte) 1);
        // The passkey helper holds this activity, mainScope, a credential provider and an
        // AtomicBoolean that starts false.
        passkeyHelper.fourth = new AtomicBoolean(false);
        (passkeyChannel = new PlatformViewHost(messenger, "nexoro/passkey")).setHandler(new MessageHandler(passkeyHelper, (byte) 8));

        // VPN command and event channels
        (vpnChannel = new PlatformViewHost(messenger, "nexoro/vpn")).setHandler(new NexoroAndroidCallbacks(this, (byte) 2));
        (vpnEventChannel = new EventChannelHost(messenger, "nexoro/vpn/events")).setStreamHandler(new NexoroAndroidCallbacks(this, (byte) 11));

        // Device channel
        (deviceChannel = new PlatformViewHost(messenger, "nexoro/device")).setHandler(new NexoroAndroidCallbacks(this, (byte) 3));
    }

    /**
     * Picks the renderer before super.onCreate, and only while the loader is not initialized, so
     * the loader starts with the chosen flags before the host's own creation runs. A failed check
     * falls back to Impeller with the reason "check-failed". SKIA passes --enable-impeller=false,
     * and any other choice passes no flags.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        Context applicationContext = getApplicationContext();
        FlutterLoaderState loader = (FlutterLoaderState) EventChannelHost.injector().loader;
        loader.getClass();
        if (!loader.initialized) {
            Object result;
            try {
                applicationContext.getClass();
                result = Result.constructor_impl(RendererSelector.selectRenderer(applicationContext));
            } catch (Throwable e) {
                result = ResultUtils.createFailure(e);
            }
            Throwable checkFailure = Result.exceptionOrNull_impl(result);
            if (checkFailure != null) {
                Log.w("NexoroRenderer", "Renderer check failed; keeping Impeller", checkFailure);
                result = new RendererChoice(RendererType.IMPELLER, "check-failed");
            }
            RendererChoice selection = (RendererChoice) result;
            // For example, a failed check logs "Flutter renderer: impeller (check-failed)".
            String rendererName = selection.type.name().toLowerCase(Locale.ROOT);
            rendererName.getClass();
            Log.i("NexoroRenderer", "Flutter renderer: " + rendererName + " (" + selection.reason + ")");
            loader.ensureInitialized(applicationContext);
            loader.start(applicationContext, selection.type == RendererType.SKIA ? new String[]{"--enable-impeller=false"} : new String[0]);
        }
        super.onCreate(bundle);
        // Intents are routed only on a fresh start. When the activity is recreated with a saved
        // bundle, the same intent is not routed a second time.
        if (bundle == null) {
            handleShortcutIntent(getIntent());
            handleNoticeIntent(getIntent());
        }
    }

    /**
     * Tears down in this order: the recorded engine's channels, then the update bridge (a failure
     * is only logged), then active commands, then both scopes, then the pending start, stop and
     * permission replies.
     */
    @Override
    public final void onDestroy() {
        ChannelCleanupRef cleanup = channelCleanup;
        if (cleanup.engine != null) {
            cleanup.engine = null;
            ((ClearChannelsRef) cleanup.onClear).invoke();
        }

        Object result;
        try {
            appUpdateBridge.detachAndClose();
            result = Result.constructor_impl(Unit.INSTANCE);
        } catch (Throwable e) {
            result = ResultUtils.createFailure(e);
        }
        Throwable teardownFailure = Result.exceptionOrNull_impl(result);
        if (teardownFailure != null) {
            Log.w(logTag, "app update teardown failed", teardownFailure);
        }

        // Cancel in-flight commands
        ConcurrentHashMap.KeySetView activeCommands = this.activeCommands;
        activeCommands.getClass();
        // Iterates over a list copy, because finishCommand removes each command from the set.
        for (VpnCommand command : (List<VpnCommand>) ListUtils.toList(activeCommands)) {
            command.getClass();
            finishCommand(command, new CommandError("ACTIVITY_DESTROYED", "The activity was destroyed before the command completed", null));
        }

        // Every active command has been answered by now. If a coroutine completes later,
        // finishCommand's compareAndSet stops it from replying a second time.
        ServiceBase.cancel(ioScope);
        ServiceBase.cancel(mainScope);

        // Fail any pending VPN start
        ResultSink pendingStartResult = this.pendingStartResult;
        if (pendingStartResult != null) {
            pendingStartResult.fail("VPN_START_CANCELLED", "Activity was destroyed during VPN start", null);
            this.pendingStartResult = null;
        }
        // The staged config is cleared even when no start reply was pending.
        pendingConfigBytes = null;
        pendingConfigExtra = null;
        pendingConfigLabel = null;
        pendingConfigFlags = 0;

        // Fail any pending VPN stop
        ResultSink pendingStopResult = this.pendingStopResult;
        if (pendingStopResult != null) {
            pendingStopResult.fail("VPN_STOP_CANCELLED", "Activity was destroyed during VPN stop", null);
            this.pendingStopResult = null;
        }

        // Deliver cancellation to any pending permission reply; a rejected delivery is only logged.
        ReplyChannel pendingPermissionResult = this.pendingPermissionResult;
        if (pendingPermissionResult != null) {
            Object cancelDelivery;
            try {
                pendingPermissionResult.error("VPN_PERMISSION_CANCELLED",
                        "Activity was destroyed during VPN permission request", null);
                cancelDelivery = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable e) {
                cancelDelivery = ResultUtils.createFailure(e);
            }
            Throwable deliveryFailure = Result.exceptionOrNull_impl(cancelDelivery);
            if (deliveryFailure != null) {
                Log.w(logTag, "late destroyed-activity permission result was rejected", deliveryFailure);
            }
            this.pendingPermissionResult = null;
        }

        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls return this intent. Unlike in onCreate, a new intent
     * is always routed.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        intent.getClass();
        super.onNewIntent(intent);
        setIntent(intent);
        handleShortcutIntent(intent);
        handleNoticeIntent(intent);
    }

    /**
     * Interrupts the watchdog thread and empties its slot, so the next onResume starts a fresh
     * thread.
     */
    @Override
    public final void onPause() {
        TombstoneReader watchHost = (TombstoneReader) watchdog.get();
        // Interrupt watchdog thread
        Thread thread = (Thread) watchHost.buffer;
        if (thread != null) {
            thread.interrupt();
        }
        watchHost.buffer = null;
        super.onPause();
    }

    /**
     * A watchdog thread is started only when the slot is empty. As a daemon thread, it does not
     * keep the JVM from exiting.
     */
    @Override
    public final void onResume() {
        super.onResume();
        Object result;
        try {
            appUpdateBridge.getClass();
            result = Result.constructor_impl(Unit.INSTANCE);
        } catch (Throwable e) {
            result = ResultUtils.createFailure(e);
        }
        Throwable resumeFailure = Result.exceptionOrNull_impl(result);
        if (resumeFailure != null) {
            Log.w(logTag, "app update resume check failed", resumeFailure);
        }
        TombstoneReader wh = (TombstoneReader) watchdog.get();
        // Start new watchdog thread
        if (wh.buffer == null) {
            Thread t = new Thread(new WatchdogTask(wh, (byte) 8), "nexoro-watchdog");
            t.setDaemon(true);
            wh.buffer = t;
            t.start();
        }
    }

    /**
     * Returns a trace summary of at most maxLines lines and maxChars characters, or "" when there
     * is no trace or reading fails. Native crashes from S on are parsed as tombstones. All other
     * exits are read as raw text, which includes native crashes on older versions.
     */
    public final String readExitTrace(ApplicationExitInfo info, int maxLines, int maxChars) {
        Object trace = "";
        Object result;
        try {
            String summary;
            InputStream stream;
            if (info.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Native crashes on API 31+ carry a tombstone.
                stream = info.getTraceInputStream();
                if (stream == null) {
                    summary = "";
                } else {
                    Tombstone tombstone;
                    try {
                        tombstone = SharedHelpers.parseTombstone(stream);
                    } catch (Throwable e) {
                        // On failure the stream is closed with the cause attached, and the error
                        // is rethrown to the outer catch.
                        ParcelWriter.closeFinally(stream, e);
                        throw e;
                    }
                    stream.close();
                    if (tombstone != null) {
                        summary = DiagnosticsSupport.summarizeLines(
                                ListUtils.joinToString(SharedHelpers.formatTombstone(tombstone, true), "\n", null, null, null, 62),
                                maxLines, maxChars);
                    } else {
                        summary = "";
                    }
                }
            } else {
                boolean tombstoneReadable = info.getReason() == ApplicationExitInfo.REASON_ANR;
                stream = info.getTraceInputStream();
                if (stream == null) {
                    summary = "";
                } else {
                    // An ANR gets 256 * 1024 = 262144 bytes and any other reason gets 65536 bytes.
                    // Anything past that limit is never read.
                    int maxBytes = (tombstoneReadable ? 256 : 64) * 1024;
                    String traceText;
                    try {
                        byte[] traceBytes = new byte[maxBytes];
                        int offset;
                        int read;
                        // Reads until the buffer is full or read returns 0 or less.
                        for (offset = 0; offset < maxBytes; offset += read) {
                            read = stream.read(traceBytes, offset, maxBytes - offset);
                            if (read <= 0) {
                                break;
                            }
                        }
                        // When nothing was read, the text is null and the summary becomes "".
                        traceText = offset == 0 ? null : new String(traceBytes, 0, offset, kotlin.text.Charsets.UTF_8);
                    } catch (Throwable e) {
                        ParcelWriter.closeFinally(stream, e);
                        throw e;
                    }
                    stream.close();
                    if (traceText == null) {
                        summary = "";
                    } else {
                        // ANR text is tried with the ANR summarizer first. An empty result, or any
                        // other reason, falls back to summarizeLines on the raw text.
                        summary = tombstoneReadable ? ViewHost.summarizeAnrTrace(traceText, maxLines, maxChars) : "";
                        if (summary.length() == 0) {
                            summary = DiagnosticsSupport.summarizeLines(traceText, maxLines, maxChars);
                        }
                    }
                }
            }
            result = Result.constructor_impl(summary);
        } catch (Throwable e) {
            result = ResultUtils.createFailure(e);
        }

        // Any failure is logged, and the initial "" is returned.
        Throwable failure = Result.exceptionOrNull_impl(result);
        if (failure == null) {
            trace = result;
        } else {
            Log.w(logTag, "process exit trace unavailable", failure);
        }
        return (String) trace;
    }

    /**
     * Replies to the pending start if there is one, then clears it and all staged config, so the
     * next start begins from empty state.
     */
    public final void failPendingStart(String code, String message, Map details) {
        ResultSink res = pendingStartResult;
        if (res != null) {
            res.fail(code, message, details);
        }
        pendingStartResult = null;
        pendingConfigBytes = null;
        pendingConfigExtra = null;
        pendingConfigLabel = null;
        pendingConfigFlags = 0;
    }

    /**
     * A LogResult replies success with its value, and a CommandError replies error. Any other type
     * throws inside the try and reaches the callback like a failed delivery. The command leaves
     * activeCommands whether or not this call sent the reply.
     */
    public final void finishCommand(VpnCommand command, CommandResult result) {
        ReplyChannel replyChannel = command.replyChannel;
        result.getClass();
        // Each command replies at most once.
        if (command.completed.compareAndSet(false, true)) {
            Object callResult;
            try {
                if (result instanceof LogResult) {
                    replyChannel.success(((LogResult) result).value);
                } else {
                    if (!(result instanceof CommandError)) {
                        throw new kotlin.NoWhenBranchMatchedException();
                    }
                    replyChannel.error(((CommandError) result).code, ((CommandError) result).message, ((CommandError) result).details);
                }
                callResult = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable callFailure) {
                callResult = ResultUtils.createFailure(callFailure);
            }
            VpnCommandCallback callback = command.callback;
            Throwable callError = Result.exceptionOrNull_impl(callResult);
            if (callError != null) {
                callback.invoke(callError);
            }
        }
        activeCommands.remove(command);
    }

    /**
     * Tracks the command, launches the work on ioScope and attaches ChannelDrainTask with the
     * method name as a completion handler. The command is registered before the launch, so
     * onDestroy can answer it even when the work has not started.
     */
    public final void runCommand(ReplyChannel replyChannel, String method, RouteHook work) {
        VpnCommand command = new VpnCommand(replyChannel, new VpnCommandCallback(this, (byte) 2));
        activeCommands.add(command);
        VpnCommandTask task = new VpnCommandTask(work, this, command, null);
        Coroutines.launch(ioScope, task).invokeOnCompletion((kotlin.jvm.functions.Function1) new ChannelDrainTask(this, method, command, (byte) 0));
    }

    /**
     * Lists process exits since the last acknowledged timestamp as maps with 15 keys. It returns
     * an empty list below R, without an ActivityManager, or when any step throws.
     */
    public final List collectProcessExits() {
        int sdk = Build.VERSION.SDK_INT;
        EmptyList none = EmptyList.INSTANCE;
        if (sdk >= Build.VERSION_CODES.R) {
            ActivityManager systemService = getSystemService(ActivityManager.class);
            if (systemService != null) {
                Object result;
                try {
                    // The stored timestamp defaults to 0, so every listed exit passes when nothing
                    // has been acknowledged; it is not written here.
                    long lastAcknowledged = getSharedPreferences("nexoro_process_exit_state", Context.MODE_PRIVATE)
                            .getLong("last_acknowledged_exit_timestamp", 0L);
                    Iterable exits = ActivityManagerQuery.historicalExitReasons(systemService, getPackageName());
                    exits.getClass();
                    ArrayList filtered = new ArrayList<>();
                    for (Object exit : exits) {
                        ApplicationExitInfo info = (ApplicationExitInfo) exit;
                        if (info.getTimestamp() > lastAcknowledged) {
                            int reason = info.getReason();
                            // Only these exit reasons are reported.
                            if (reason != 9 && reason != 12 && reason != 14) {
                                switch (reason) {
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        break;
                                    default:
                                        continue;
                                }
                            }
                            filtered.add(exit);
                        }
                    }
                    // Exits are sorted with ExitComparator using selector 4 before they are
                    // mapped.
                    Iterable sorted = ListUtils.sortedWith(filtered, new ExitComparator((byte) 4));
                    ArrayList mapped = new ArrayList<>(ListUtils.sizeOrDefault(sorted));
                    Iterator iterator = sorted.iterator();
                    while (iterator.hasNext()) {
                        ApplicationExitInfo info = (ApplicationExitInfo) iterator.next();
                        int pid = info.getPid();
                        long timestamp = info.getTimestamp();
                        Object journalEntry;
                        try {
                            File file = new File(getNoBackupFilesDir(), "process-journal.txt");
                            List journal;
                            // The journal is read only when it is a regular file under 65536
                            // bytes; otherwise an empty list is searched.
                            if (file.isFile() && file.length() < 65536L) {
                                String text = SharedHelpers.readText(file);
                                journal = Sequences.toList(Sequences.map(new IteratorWrapper(text, (byte) 3), new ValueMapper((byte) 16)));
                            } else {
                                journal = none;
                            }
                            journalEntry = Result.constructor_impl(ViewHost.findJournalEntry(journal, pid, timestamp));
                        } catch (Throwable e) {
                            journalEntry = Result.constructor_impl(new Result.Failure(e));
                        }

                        // A failed read or lookup counts as no entry, which leaves appVersion and
                        // appBuild as "".
                        if (Result.isFailure_impl(journalEntry)) {
                            journalEntry = null;
                        }
                        VersionInfo version = (VersionInfo) journalEntry;
                        Long timestamps = info.getTimestamp();
                        Integer pids = info.getPid();
                        String appVersion = version != null ? version.appVersion : null;
                        if (appVersion == null) {
                            appVersion = "";
                        }
                        String appBuild = version != null ? version.appBuild : null;
                        String emptyStringIfNull = "";
                        if (appBuild == null) {
                            appBuild = "";
                        }
                        String reasonName = DiagnosticsSupport.exitReasonName(info.getReason());
                        Integer codeStatus = info.getStatus();
                        Integer importance = info.getImportance();
                        String processName = info.getProcessName();
                        if (processName == null) {
                            processName = "";
                        }
                        // The process name is limited with take to 160 characters. The description
                        // has '\n' and '\r' stripped and is then limited to 240.
                        String safeProcessName = StringUtils.take(processName, 160);
                        String description = info.getDescription();
                        if (description != null) {
                            emptyStringIfNull = description;
                        }
                        String safeDescription = CharUtils.stripChar(emptyStringIfNull, '\n');
                        String oneLineDescription = CharUtils.stripChar(safeDescription, '\r');
                        String truncatedDescription = StringUtils.take(oneLineDescription, 240);
                        Long pss = info.getPss();
                        Long rss = info.getRss();
                        String sanitizedState = DiagnosticsSupport.sanitizeForLog(info.getProcessStateSummary());
                        // Each trace is asked for at most 56 lines and 7000 characters.
                        String fatalTrace = readExitTrace(info, 56, 7000);
                        int fatalReason = info.getReason();
                        // fatal holds for reasons 4, 5 and 7, and alert for those plus 6 and 9.
                        Boolean fatal = fatalReason == 4 || fatalReason == 5 || fatalReason == 7;
                        int alertReason = info.getReason();
                        Boolean alert = alertReason == 4 || alertReason == 5 || alertReason == 6 || alertReason == 7 || alertReason == 9;

                        CacheKey[] exitEntries = new CacheKey[] {
                                new CacheKey("timestampMs", timestamps),
                                new CacheKey("pid", pids),
                                new CacheKey("appVersion", appVersion),
                                new CacheKey("appBuild", appBuild),
                                new CacheKey("reason", reasonName),
                                new CacheKey("status", codeStatus),
                                new CacheKey("importance", importance),
                                new CacheKey("processName", safeProcessName),
                                new CacheKey("description", truncatedDescription),
                                new CacheKey("pssKb", pss),
                                new CacheKey("rssKb", rss),
                                new CacheKey("lastState", sanitizedState),
                                new CacheKey("trace", fatalTrace),
                                new CacheKey("fatal", fatal),
                                new CacheKey("alert", alert)
                        };

                        mapped.add(JsonUtils.mapOfPairs(exitEntries));
                    }

                    result = Result.constructor_impl(mapped);
                } catch (Throwable e) {
                    result = ResultUtils.createFailure(e);
                }
                Throwable lookupFailure = Result.exceptionOrNull_impl(result);
                // A failure anywhere in the lookup is logged, and the empty list is returned in
                // place of a partial result.
                if (lookupFailure != null) {
                    Log.w(logTag, "process exit lookup failed", lookupFailure);
                    result = none;
                }
                return (List) result;
            }
        }
        return none;
    }
}
