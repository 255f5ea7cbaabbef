/*
 * Serves MainActivity's platform channels, its event stream and its activity results, with kind
 * choosing the role each instance plays. Kind 2 sends method calls to handleVpnCall, which covers
 * tunnel start and stop, the VPN permission, diagnostic tickets, route and policy changes and the
 * protected catalog; any other kind handles device, settings and app-data calls in onMethodCall.
 * In onResult, kind 0 settles the VPN consent result and any other kind records the notification
 * permission answer. All instances share state on MainActivity: the pending start, stop and
 * permission results, the two diagnostic ticket fields and activeRequests. The start, stop and
 * prepare calls check that state so that each of those operations has at most one caller waiting.
 * The native diagnostic calls look up the running service and its current session, pass
 * session.generation to the native core, and check the session again afterwards.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Log;

import java.io.File;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function1;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.collections.builders.ListBuilder;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import st.nexoro.vpn.AndroidNativeCore;
import st.nexoro.vpn.AppNoticeJob;
import st.nexoro.vpn.DartPhase;
import st.nexoro.vpn.MainActivity;
import st.nexoro.vpn.NexoroVpnService;

/**
 * Platform channel handler and activity result callback for {@link MainActivity}; the kind selects
 * which channel or result this instance serves.
 */
public final class NexoroAndroidCallbacks implements CallHandler, LaunchResultCallback {
    /**
     * Role selector. onMethodCall sends kind 2 to handleVpnCall, and onResult treats kind 0 as the
     * VPN consent result; every other value takes the general path in each method.
     */
    public final byte kind;
    public final MainActivity activity;

    /**
     * Each instance wraps the same activity, so whatever role it plays, it reads and writes the
     * same pending-state fields as the other instances.
     */
    public NexoroAndroidCallbacks(MainActivity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Kind 11 serves nexoro/vpn/events: the sink gets status and stats from the service's listeners
     * and "net" events from network monitoring, starting with the current status.
     */
    public void onListen(Object arguments, SessionHandle sink) {
        MainActivity activity = this.activity;
        // The sink is stored before the listeners are installed and the first status is queued, so
        // the status events that follow can find it on the activity.
        activity.session = sink;
        NexoroVpnService.statusListener = (Function1) activity.vpnStatusHandler;
        NexoroVpnService.statsListener = (Function1) activity.vpnStatsHandler;
        // The current status snapshot is queued on mainHandler instead of being sent inline, so a
        // new listener first receives the existing state and then live updates.
        activity.mainHandler.post(new TaskRunnable(NexoroVpnService.statusSnapshot, activity, (byte) 17));
        activity.startNetworkMonitoring();
    }

    /** The listeners stay registered, so a pending start or stop still settles without a sink. */
    public void onCancel(Object arguments) {
        activity.session = null;
        // Monitoring stays off until another listen, or until a physicalNetwork or hasInternet
        // call starts it again.
        activity.stopNetworkMonitoring();
    }

    /**
     * Dispatches on the method name. Each matched case replies through result and returns. A name
     * with no case breaks out of the switch and is answered with notImplemented.
     */
    private void handleVpnCall(CodecPayload call, ReplyChannel result) {
        MainActivity activity = this.activity;
        // Default route tag for the start case when nativeCoreRouteTag is absent. It is declared
        // outside the switch only because that case assigns it.
        String routeTag = "";
        String method = (String) call.method;
        switch (method) {
            case "startRouteLatencyProbe": {
                byte[] config = null;
                // A ticket that cannot be parsed leaves this null, and the reply is then false
                // without the service being touched.
                Long ticket = DiagnosticsSupport.parseRequestId(call.arguments);
                Object arguments = call.arguments;
                Map map = arguments instanceof Map ? (Map) arguments : null;
                Object raw = map != null ? map.get("config") : null;
                byte[] supplied = raw instanceof byte[] ? (byte[]) raw : null;
                // The probe config is copied so the copy can be wiped once the core has consumed it.
                if (supplied != null && supplied.length != 0 && supplied.length <= 16777216) {
                    // Example: an 8-byte array is copied, while an empty array or one over
                    // 16777216 bytes (16 MiB) leaves config null and the reply false.
                    config = Arrays.copyOf(supplied, supplied.length);
                }
                // The finally block zeroes the copy on every exit, including when the native core
                // or the reply throws.
                try {
                    boolean started = false;
                    if (ticket != null && config != null) {
                        NexoroVpnService service = NexoroVpnHelper.getRunningService();
                        if (service != null) {
                            OwnerToken session = service.getCurrentSession();
                            if (session != null) {
                                // The probe is tied to both the ticket and the session generation,
                                // so a later poll or cancel must pass the same pair.
                                started = service.nativeCore().startRouteLatencyProbe(ticket, session.generation, config);
                                // The session may have been replaced while the probe was starting.
                                if (!SharedHelpers.bothNullOrEqual(service.getCurrentSession(), session)) {
                                    service.nativeCore().cancelRouteLatencyProbe(ticket, session.generation);
                                    started = false;
                                }
                            }
                        }
                    }
                    if (started) {
                        // pendingStopTime records the probe ticket. Matching poll results other
                        // than 0, and matching cancels, clear it again.
                        activity.pendingStopTime = ticket;
                    }
                    result.success(started);
                } finally {
                    if (config != null) {
                        Arrays.fill(config, 0, config.length, (byte) 0);
                    }
                }
                return;
            }
            case "startSpeedTest": {
                Long ticket = DiagnosticsSupport.parseRequestId(call.arguments);
                Object arguments = call.arguments;
                Map map = arguments instanceof Map ? (Map) arguments : null;
                Object raw = map != null ? map.get("mode") : null;
                Integer mode = raw instanceof Integer ? (Integer) raw : null;
                boolean started = false;
                // Only modes 1 and 2 are accepted. Mode 3, or a non-Integer mode, replies false
                // without looking up the service.
                if (ticket != null && (mode != null && mode.intValue() == 1 || mode != null && mode.intValue() == 2)) {
                    NexoroVpnService service = NexoroVpnHelper.getRunningService();
                    if (service != null) {
                        OwnerToken session = service.getCurrentSession();
                        if (session != null) {
                            started = service.nativeCore().startSpeedTest(ticket, session.generation, mode);
                            if (!SharedHelpers.bothNullOrEqual(service.getCurrentSession(), session)) {
                                service.nativeCore().cancelSpeedTest(ticket, session.generation);
                                started = false;
                            }
                        }
                    }
                }
                if (started) {
                    // pendingStartTime records the speed-test ticket. A matching poll that returns
                    // null, or a matching cancel, clears it.
                    activity.pendingStartTime = ticket;
                }
                result.success(started);
                return;
            }
            case "vpnStoppedByUser":
                // Reads the user_stopped flag, defaulting to false. forgetPersistedTunnel removes
                // the key, so this reads false afterwards.
                result.success(activity.getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE).getBoolean("user_stopped", false));
                return;
            case "latencies":
                // The reply is always an empty map, whatever the arguments.
                result.success(Collections.emptyMap());
                return;
            case "pollRouteLatencyProbe": {
                Long ticket = DiagnosticsSupport.parseRequestId(call.arguments);
                // The reply stays -1 when there is no ticket, service or session, or when the
                // session changed during the poll.
                int state = -1;
                if (ticket != null) {
                    NexoroVpnService service = NexoroVpnHelper.getRunningService();
                    if (service != null) {
                        OwnerToken session = service.getCurrentSession();
                        if (session != null) {
                            long sessionId = session.generation;
                            int polled = service.nativeCore().pollRouteLatencyProbe(ticket, sessionId);
                            // The polled value counts only if the session is still the one used
                            // for the poll. Otherwise the probe is cancelled under the old
                            // generation and -1 is sent.
                            if (SharedHelpers.bothNullOrEqual(service.getCurrentSession(), session)) {
                                state = polled;
                            } else {
                                service.nativeCore().cancelRouteLatencyProbe(ticket, sessionId);
                            }
                        }
                    }
                }
                // Only state 0 keeps the recorded ticket. Any other value, -1 included, clears it
                // when it matches this ticket.
                if (state != 0 && SharedHelpers.bothNullOrEqual(activity.pendingStopTime, ticket)) {
                    activity.pendingStopTime = null;
                }
                result.success(state);
                return;
            }
            case "pollSpeedTest": {
                Long ticket = DiagnosticsSupport.parseRequestId(call.arguments);
                byte[] progress = null;
                if (ticket != null) {
                    NexoroVpnService service = NexoroVpnHelper.getRunningService();
                    if (service != null) {
                        OwnerToken session = service.getCurrentSession();
                        if (session != null) {
                            long sessionId = session.generation;
                            // A null result means no progress is available. A changed session
                            // turns a result into null as well, after the test is cancelled.
                            progress = service.nativeCore().pollSpeedTest(ticket, sessionId);
                            if (!SharedHelpers.bothNullOrEqual(service.getCurrentSession(), session)) {
                                service.nativeCore().cancelSpeedTest(ticket, sessionId);
                                progress = null;
                            }
                        }
                    }
                }
                // When the poll yields nothing, the matching speed-test ticket is forgotten, so a
                // later start can record a new one.
                if (progress == null && SharedHelpers.bothNullOrEqual(activity.pendingStartTime, ticket)) {
                    activity.pendingStartTime = null;
                }
                result.success(progress);
                return;
            }
            case "setNotificationCopy": {
                // Missing labels become empty strings, which the blank check below then rejects,
                // so all nine labels must be sent.
                String title = (String) call.argument("title");
                if (title == null) {
                    title = "";
                }
                String connected = (String) call.argument("connected");
                if (connected == null) {
                    connected = "";
                }
                String disconnect = (String) call.argument("disconnect");
                if (disconnect == null) {
                    disconnect = "";
                }
                String restart = (String) call.argument("restart");
                if (restart == null) {
                    restart = "";
                }
                String connecting = (String) call.argument("connecting");
                if (connecting == null) {
                    connecting = "";
                }
                String stopping = (String) call.argument("stopping");
                if (stopping == null) {
                    stopping = "";
                }
                String waiting = (String) call.argument("waitingForNetwork");
                if (waiting == null) {
                    waiting = "";
                }
                String error = (String) call.argument("error");
                if (error == null) {
                    error = "";
                }
                String disconnected = (String) call.argument("disconnected");
                if (disconnected == null) {
                    disconnected = "";
                }
                List labels = ListUtils.listOf(new String[]{title, connected, disconnect, restart, connecting,
                        stopping, waiting, error, disconnected});
                if (!labels.isEmpty()) {
                    for (Object label : labels) {
                        // The first blank label, whether empty or whitespace only, ends the call
                        // with an error before any preference is written.
                        if (StringsKt.isBlank((String) label)) {
                            result.error("NOTIFICATION_COPY_INVALID",
                                    "Notification copy requires all status and action labels", null);
                            return;
                        }
                    }
                }
                // The three speed-unit strings may be absent. Whatever
                // ServiceSupport.speedFormatter returns for them is stored as is.
                ServiceSupport units = ServiceSupport.speedFormatter((String) call.argument("speedKilo"),
                        (String) call.argument("speedMega"), (String) call.argument("decimalMark"));
                // All notification keys go into one editor. apply() commits them in memory at once
                // and writes them to disk in the background.
                SharedPreferences.Editor editor = activity.getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE).edit();
                editor.putString("notification_speed_kilo", units.kilo);
                editor.putString("notification_speed_mega", units.mega);
                editor.putString("notification_decimal_mark", units.decimalMark);
                // Status texts are limited to 120 through StringUtils.take and the two action
                // labels (disconnect, restart) to 40.
                editor.putString("notification_title", StringUtils.take(title, 120));
                editor.putString("notification_connected", StringUtils.take(connected, 120));
                editor.putString("notification_disconnect", StringUtils.take(disconnect, 40));
                editor.putString("notification_restart", StringUtils.take(restart, 40));
                editor.putString("notification_connecting", StringUtils.take(connecting, 120));
                editor.putString("notification_stopping", StringUtils.take(stopping, 120));
                editor.putString("notification_waiting", StringUtils.take(waiting, 120));
                editor.putString("notification_error", StringUtils.take(error, 120));
                editor.putString("notification_disconnected", StringUtils.take(disconnected, 120));
                editor.apply();
                // A running service with a live session rebuilds its notification on its own
                // scope. Without one, only the stored copy changes.
                NexoroVpnService service = NexoroVpnHelper.getRunningService();
                if (service != null) {
                    OwnerToken snapshot = service.getCurrentSession();
                    if (snapshot != null) {
                        Coroutines.launch(service.getServiceScope(), new NotificationRefresh(service, snapshot, (byte) 1));
                    }
                }
                // Widgets are refreshed whether or not a service is running.
                WidgetHelper.refreshWidgets(activity);
                result.success(null);
                return;
            }
            case "cancelSpeedTest": {
                // The native cancel needs a ticket, a service and a session. The reply is null in
                // every case, even when nothing was cancelled.
                Long ticket = DiagnosticsSupport.parseRequestId(call.arguments);
                if (ticket != null) {
                    NexoroVpnService service = NexoroVpnHelper.getRunningService();
                    if (service != null) {
                        OwnerToken current = service.getCurrentSession();
                        Long sessionId = current != null ? current.generation : null;
                        if (sessionId != null) {
                            service.nativeCore().cancelSpeedTest(ticket, sessionId);
                        }
                    }
                }
                // The recorded ticket is cleared even when no service is running, so local state
                // does not depend on the native cancel.
                if (SharedHelpers.bothNullOrEqual(activity.pendingStartTime, ticket)) {
                    activity.pendingStartTime = null;
                }
                result.success(null);
                return;
            }
            case "cancelRouteLatencyProbe": {
                Long ticket = DiagnosticsSupport.parseRequestId(call.arguments);
                if (ticket != null) {
                    NexoroVpnService service = NexoroVpnHelper.getRunningService();
                    if (service != null) {
                        OwnerToken current = service.getCurrentSession();
                        Long sessionId = current != null ? current.generation : null;
                        if (sessionId != null) {
                            service.nativeCore().cancelRouteLatencyProbe(ticket, sessionId);
                        }
                    }
                }
                if (SharedHelpers.bothNullOrEqual(activity.pendingStopTime, ticket)) {
                    activity.pendingStopTime = null;
                }
                result.success(null);
                return;
            }
            case "setTrustedClockOffset": {
                // Only Integer and Long are accepted. An Integer is widened, so a value of 30 is
                // stored as 30L; a Double such as 1.5 is rejected.
                Object offset = call.argument("offsetSeconds");
                long seconds;
                if (offset instanceof Integer) {
                    seconds = ((Number) offset).intValue();
                } else if (offset instanceof Long) {
                    seconds = ((Number) offset).longValue();
                } else {
                    result.error("INVALID_ARGUMENT", "offsetSeconds must be an integer", null);
                    return;
                }
                SharedPreferences.Editor editor = activity.getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE).edit();
                editor.putLong("trusted_clock_offset_seconds", seconds);
                editor.apply();
                NexoroVpnService service = NexoroVpnHelper.getRunningService();
                if (service != null) {
                    // A running service is told to reapply the offset now. Otherwise the stored
                    // value is all that changes.
                    service.applyTrustedClockOffset();
                }
                result.success(null);
                return;
            }
            case "nativeCorePolicyEpoch": {
                NexoroVpnService service = NexoroVpnHelper.getRunningService();
                // The reply is 0 when there is no running service or session.
                long epoch = 0L;
                if (service != null) {
                    OwnerToken current = service.getCurrentSession();
                    Long sessionId = current != null ? current.generation : null;
                    if (sessionId != null) {
                        epoch = service.nativeCore().policyEpoch(sessionId);
                    }
                }
                result.success(epoch);
                return;
            }
            case "status": {
                // The status map is rebuilt without its "type" key. LinkedHashMap keeps the
                // remaining keys in the order the snapshot iterates them.
                Map<?, ?> snapshot = StatusEvents.toStatusEvent(NexoroVpnService.statusSnapshot);
                Map<Object, Object> status = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : snapshot.entrySet()) {
                    if (!SharedHelpers.bothNullOrEqual((String) entry.getKey(), "type")) {
                        status.put(entry.getKey(), entry.getValue());
                    }
                }
                result.success(status);
                return;
            }
            case "coreIdentity":
                // The reply is a fixed two-entry map, independent of any running service.
                result.success(JsonUtils.mapOf(new CacheKey("core", "corvane-rust"), new CacheKey("bridge", "rust-jni")));
                return;
            case "startProtectedControlCatalog": {
                try {
                    // The arguments are parsed inside the try, so the finally block wipes secrets
                    // in them even when parsing or the start throws.
                    CatalogCallArguments request = DiagnosticsSupport.parseCallArguments(call.arguments);
                    if (request != null) {
                        StartReceipt start = NexoroVpnHelper.startControlCatalogChecked(request.baseId, request.token,
                                request.deviceId, request.userAgent, request.transportContract, request.userCountry,
                                request.russianUi, request.timeoutMillis);
                        // A null receipt is treated as UNAVAILABLE, so it takes the rejection path
                        // below.
                        StatusCode status = start != null ? start.result : StatusCode.UNAVAILABLE;
                        if (start != null && status == StatusCode.ACCEPTED) {
                            // Accepted requests are tracked by request id and lifecycle
                            // generation, so take and cancel can later drop the same key.
                            activity.activeRequests.add(new ControlCatalogRequestKey(start.requestId, start.lifecycleGeneration));
                            result.success(JsonUtils.mapOf(new CacheKey("requestId", start.requestId),
                                    new CacheKey("lifecycleGeneration", start.lifecycleGeneration)));
                        } else {
                            // The error code is picked by the enum's declaration order, not by
                            // name, so reordering or adding StatusCode constants changes which
                            // code is sent. Ordinals 0 and 4 both map to
                            // VPN_CONTROL_CATALOG_UNAVAILABLE, and any ordinal above 4 throws
                            // NoBranchMatchedError.
                            int ordinal = status.ordinal();
                            String code;
                            if (ordinal == 0) {
                                code = "VPN_CONTROL_CATALOG_UNAVAILABLE";
                            } else if (ordinal == 1) {
                                code = "VPN_CONTROL_CATALOG_INVALID";
                            } else if (ordinal == 2) {
                                code = "VPN_CONTROL_CATALOG_STALE";
                            } else if (ordinal == 3) {
                                code = "VPN_CONTROL_CATALOG_OCCUPIED";
                            } else if (ordinal == 4) {
                                code = "VPN_CONTROL_CATALOG_UNAVAILABLE";
                            } else {
                                throw new NoWhenBranchMatchedException();
                            }
                            result.error(code, "Protected catalog request was rejected", null);
                        }
                    } else {
                        // Arguments that could not be parsed are reported as invalid, with the
                        // same message as other rejections.
                        result.error("VPN_CONTROL_CATALOG_INVALID", "Protected catalog request was rejected", null);
                    }
                } finally {
                    DiagnosticsSupport.wipeSecrets(call.arguments);
                }
                return;
            }
            case "dartPhaseAddress":
                result.success(DartPhase.readNativeAddress());
                return;
            case "logs":
                // runCommand receives the reply channel together with the coroutine that gathers
                // the logs.
                activity.runCommand(result, "collect Android logs", new ActivityCoroutine(activity, null, (byte) 2));
                return;
            case "stop": {
                // A stop first cancels any start that is waiting. This happens before the
                // duplicate-stop check, so even a rejected second stop cancels a pending start.
                ResultSink pendingStart = activity.pendingStartResult;
                if (pendingStart != null) {
                    ReplyTarget startTicket = pendingStart.replyTarget;
                    if (startTicket != null) {
                        // Both flags are set together while holding the ticket's own monitor, so
                        // code that locks the same ticket sees either neither or both.
                        synchronized (startTicket) {
                            startTicket.cancelled = true;
                            startTicket.stopRequested = true;
                        }
                    }
                    // failPendingStart settles the start caller with a cancellation error.
                    activity.failPendingStart("VPN_START_CANCELLED", "VPN start was cancelled by a stop request", null);
                }
                ReplyChannel pendingPermission = activity.pendingPermissionResult;
                // A waiting prepare call gets an error, and its field is cleared so a later
                // prepare is accepted again.
                if (pendingPermission != null) {
                    pendingPermission.error("VPN_PERMISSION_CANCELLED",
                            "VPN permission request was cancelled by a stop request", null);
                    activity.pendingPermissionResult = null;
                }
                // Only one stop can be waiting; a second one gets VPN_STOP_PENDING.
                if (activity.pendingStopResult != null) {
                    result.error("VPN_STOP_PENDING", "VPN stop is already pending", null);
                    return;
                }
                StatusSnapshot statusSnapshot = NexoroVpnService.statusSnapshot;
                VpnState state = statusSnapshot.status;
                // A start that has been issued counts as something to stop, even while the
                // snapshot still shows the tunnel as disconnected.
                boolean startRequested = activity.serviceStartRequested;
                // Nothing to stop when the tunnel is already down and no start was issued.
                if (!startRequested && state instanceof DisconnectedState) {
                    activity.serviceStartRequested = false;
                    result.success(null);
                    return;
                }
                // The stop request keeps the status snapshot current now and times out after
                // statsIntervalMs. It is armed before the stop intent is sent.
                activity.pendingStopResult = new ResultSink(activity, result, activity.statsIntervalMs, null,
                        new SnapshotHolder(statusSnapshot), new VpnCommandCallback(activity, (byte) 1), 4);
                Log.i(activity.logTag, "stop: requesting service stop");
                ResultSink pendingStop = activity.pendingStopResult;
                if (pendingStop != null) {
                    pendingStop.arm();
                }
                // The service receives an explicit STOP action through startService rather than
                // being stopped directly.
                Intent intent = new Intent(activity, NexoroVpnService.class);
                intent.setAction("st.nexoro.vpn.STOP");
                try {
                    activity.startService(intent);
                } catch (RuntimeException ex) {
                    Log.e(activity.logTag, "VPN service stop request rejected", ex);
                    // The field is read again so that only a stop that is still pending is cleared
                    // and failed.
                    ResultSink rejected = activity.pendingStopResult;
                    if (rejected != null) {
                        activity.pendingStopResult = null;
                        rejected.fail("VPN_STOP_NOT_ALLOWED", "Android did not allow the VPN service stop request", null);
                    }
                }
                return;
            }
            case "start": {
                // The guards run in order: a pending stop blocks the start first, and then a
                // pending start or permission request blocks it.
                if (activity.pendingStopResult != null) {
                    result.error("VPN_STOP_PENDING", "VPN stop is still pending", null);
                    return;
                }
                if (activity.pendingStartResult != null || activity.pendingPermissionResult != null) {
                    result.error("VPN_START_PENDING", "VPN start is already pending", null);
                    return;
                }
                // speedLimitKbps: absent gives 0 and an Integer is used as is. A Long is clamped
                // to 0..2147483647, so 5000000000L becomes 2147483647. Any other type is rejected.
                Object limitArgument = call.argument("speedLimitKbps");
                int speedLimit;
                if (limitArgument == null) {
                    speedLimit = 0;
                } else if (limitArgument instanceof Integer) {
                    speedLimit = ((Number) limitArgument).intValue();
                } else if (limitArgument instanceof Long) {
                    speedLimit = (int) RangesKt.coerceIn(((Number) limitArgument).longValue(), 0L, 2147483647L);
                } else {
                    Log.w(activity.logTag, "VPN config rejected: invalid_argument_type");
                    Map details = Collections.singletonMap("reason", "invalid_argument_type");
                    result.error("VPN_CONFIG_REJECTED", "VPN configuration was rejected", details);
                    return;
                }
                // Negative Integer limits also end at 0; for example, -5 becomes 0.
                if (speedLimit < 0) {
                    speedLimit = 0;
                }
                Object configArgument = call.argument("nativeCoreConfig");
                // The config must be a byte array or absent. Any other type is rejected before
                // ConfigResult sees it.
                byte[] config;
                if (configArgument == null) {
                    config = null;
                } else if (configArgument instanceof byte[]) {
                    config = (byte[]) configArgument;
                } else {
                    Log.w(activity.logTag, "VPN config rejected: invalid_argument_type");
                    Map details = Collections.singletonMap("reason", "invalid_argument_type");
                    result.error("VPN_CONFIG_REJECTED", "VPN configuration was rejected", details);
                    return;
                }
                Object tagArgument = call.argument("nativeCoreRouteTag");
                // An absent tag keeps the default empty routeTag; a tag that is present must be a
                // String.
                if (tagArgument != null) {
                    if (!(tagArgument instanceof String)) {
                        Log.w(activity.logTag, "VPN config rejected: invalid_argument_type");
                        Map details = Collections.singletonMap("reason", "invalid_argument_type");
                        result.error("VPN_CONFIG_REJECTED", "VPN configuration was rejected", details);
                        return;
                    }
                    routeTag = (String) tagArgument;
                }
                // checkConfig returns null when the tag and config are accepted, or a rejection
                // that reportRejectedConfig turns into the reply.
                ConfigResult configRejection = ConfigResult.checkConfig(routeTag, config);
                if (configRejection != null) {
                    activity.reportRejectedConfig(result, configRejection);
                    return;
                }
                Object policyArgument = call.argument("nativeCorePolicy");
                // An absent policy stays null and is still passed to checkPolicy, which decides
                // whether null is allowed.
                if (policyArgument != null && !(policyArgument instanceof byte[])) {
                    Log.w(activity.logTag, "VPN config rejected: invalid_argument_type");
                    Map details = Collections.singletonMap("reason", "invalid_argument_type");
                    result.error("VPN_CONFIG_REJECTED", "VPN configuration was rejected", details);
                    return;
                }
                byte[] policy = (byte[]) policyArgument;
                ConfigResult policyRejection = ConfigResult.checkPolicy(policy);
                if (policyRejection != null) {
                    activity.reportRejectedConfig(result, policyRejection);
                    return;
                }
                if (config != null) {
                    // Copying the config makes the stored bytes independent of the channel's
                    // array. These pending fields carry the start parameters that startVpnService
                    // uses.
                    activity.pendingConfigBytes = Arrays.copyOf(config, config.length);
                    activity.pendingConfigExtra = policy;
                    activity.pendingConfigLabel = routeTag;
                    activity.pendingConfigFlags = speedLimit;
                    // The ResultSink holds the caller's reply until the start settles or
                    // startTimeoutMs passes. Its ReplyTarget is what a stop marks as cancelled.
                    activity.pendingStartResult = new ResultSink(activity, result, activity.startTimeoutMs,
                            new ReplyTarget(), null, new VpnCommandCallback(activity, (byte) 0), 8);
                    Intent permissionIntent;
                    try {
                        // VpnService.prepare returns null when the app already holds VPN consent,
                        // and otherwise returns the Intent for the consent dialog.
                        permissionIntent = VpnService.prepare(activity);
                    } catch (Throwable t) {
                        Log.e(activity.logTag, "VPN permission preparation failed", t);
                        // The start already waiting is failed, with error details taken from the
                        // Throwable.
                        activity.failPendingStart("VPN_PERMISSION_UNAVAILABLE",
                                "Android could not prepare the VPN permission request",
                                (Map) PlatformIntents.errorDetails(t));
                        return;
                    }
                    String tag = activity.logTag;
                    if (permissionIntent != null) {
                        Log.i(tag, "start: requesting VPN permission");
                        ResultSink pendingStart = activity.pendingStartResult;
                        if (pendingStart != null) {
                            // The start is armed before the dialog is launched. lastStatsTime is
                            // the launch time that onResult uses to measure how fast a denial
                            // comes back.
                            pendingStart.arm();
                        }
                        activity.lastStatsTime = SystemClock.elapsedRealtime();
                        try {
                            activity.vpnPermissionLauncher.launch(permissionIntent);
                        } catch (Throwable t) {
                            Log.e(activity.logTag, "VPN permission launcher unavailable", t);
                            // When the launcher throws, the armed start is failed at once, so the
                            // caller does not wait for the timeout.
                            activity.failPendingStart("VPN_PERMISSION_UNAVAILABLE",
                                    "Android could not open the VPN permission request", null);
                        }
                        return;
                    }
                    Log.i(tag, "start: permission already granted");
                    // With consent already held, the notification permission is requested, the
                    // start is armed, and the service is started without any dialog.
                    activity.requestNotificationPermission();
                    ResultSink pendingStart = activity.pendingStartResult;
                    if (pendingStart != null) {
                        pendingStart.arm();
                    }
                    activity.startVpnService();
                    return;
                }
                ThrowHelper.throwIllegalStateMessage("Required value was null.");
                return;
            }
            case "cancelProtectedControlCatalog": {
                // Both ids must be positive. The key is dropped from activeRequests before the
                // native cancel, whatever that cancel returns.
                Long requestId = DiagnosticsSupport.toPositiveLong(call.argument("requestId"));
                Long generation = DiagnosticsSupport.toPositiveLong(call.argument("lifecycleGeneration"));
                if (requestId != null && generation != null) {
                    activity.activeRequests.remove(new ControlCatalogRequestKey(requestId, generation));
                    NexoroVpnService service = NexoroVpnHelper.getRunningService();
                    boolean cancelled;
                    AndroidNativeCore core;
                    // The reply is false when no service is running or the service has no native
                    // core.
                    if (service != null && (core = service.nativeCore()) != null) {
                        cancelled = core.cancelControlCatalog(requestId, generation);
                    } else {
                        cancelled = false;
                    }
                    result.success(cancelled);
                } else {
                    result.success(Boolean.FALSE);
                }
                return;
            }
            case "prepareVpnPermission": {
                // A prepare is refused while a prepare or a start is waiting, since both are
                // settled by the same consent result.
                if (activity.pendingPermissionResult != null || activity.pendingStartResult != null) {
                    result.error("VPN_PERMISSION_PENDING", "VPN permission request is already pending", null);
                    return;
                }
                Intent permissionIntent;
                try {
                    permissionIntent = VpnService.prepare(activity);
                } catch (Throwable t) {
                    Log.e(activity.logTag, "VPN permission preparation failed", t);
                    result.error("VPN_PERMISSION_UNAVAILABLE", "Android could not prepare the VPN permission request",
                            PlatformIntents.errorDetails(t));
                    return;
                }
                // With consent already held, the reply is sent at once and nothing is stored.
                if (permissionIntent == null) {
                    result.success(null);
                    return;
                }
                Log.i(activity.logTag, "prepare: requesting VPN permission");
                // The reply is kept for onResult with kind 0. The launch time lets a very fast
                // denial be classified as the dialog not being shown.
                activity.pendingPermissionResult = result;
                activity.lastStatsTime = SystemClock.elapsedRealtime();
                try {
                    activity.vpnPermissionLauncher.launch(permissionIntent);
                } catch (Throwable t) {
                    Log.e(activity.logTag, "VPN permission launcher unavailable", t);
                    // Clearing the field after a launcher failure lets the next prepare through.
                    activity.pendingPermissionResult = null;
                    result.error("VPN_PERMISSION_UNAVAILABLE", "Android could not open the VPN permission request", null);
                }
                return;
            }
            case "selectOutbound": {
                String tag = (String) call.argument("tag");
                // A missing tag is answered with an error here and does not reach the command.
                if (tag != null) {
                    activity.runCommand(result, "select outbound", new ArgumentCoroutine(tag, null, (byte) 1));
                } else {
                    result.error("VPN_SELECT_FAILED", "Missing outbound tag", null);
                }
                return;
            }
            case "forgetPersistedTunnel": {
                // The persisted tunnel is forgotten by cancelling keep-alive, deleting stale
                // config files and removing user_stopped, so vpnStoppedByUser reads false
                // afterwards.
                CompatHelper.cancelKeepAlive(activity);
                ConfigFiles.store(activity).deleteStaleFiles();
                SharedPreferences.Editor editor = activity.getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE).edit();
                editor.remove("user_stopped");
                editor.apply();
                result.success(null);
                return;
            }
            case "replaceNativeCoreRoutes": {
                byte[] config = (byte[]) call.argument("config");
                String tag = (String) call.argument("routeTag");
                if (tag == null) {
                    tag = "";
                }
                Object policyArgument = call.argument("policy");
                // A policy argument that is present but not a byte array becomes null here, and
                // checkPolicy then decides about it.
                byte[] policy = policyArgument instanceof byte[] ? (byte[]) policyArgument : null;
                // The route change goes ahead only when the config is accepted, and the policy is
                // either absent or accepted.
                if (ConfigResult.checkConfig(tag, config) == null
                        && (policyArgument == null || ConfigResult.checkPolicy(policy) == null)) {
                    activity.runCommand(result, "replace native routes", new RouteReplaceCoroutine(config, tag, policy, null));
                } else {
                    result.error("VPN_NATIVE_ROUTE_CONFIG_INVALID", "Android native route configuration was rejected", null);
                }
                return;
            }
            case "applyNativeCorePolicy": {
                Object policyArgument = call.argument("policy");
                // Any non-byte-array policy, including an absent one, reaches checkPolicy as null.
                byte[] policy = policyArgument instanceof byte[] ? (byte[]) policyArgument : null;
                if (ConfigResult.checkPolicy(policy) != null) {
                    result.error("VPN_NATIVE_POLICY_INVALID", "Native policy was rejected", null);
                } else {
                    activity.runCommand(result, "apply native policy", new ArgumentCoroutine(policy, null, (byte) 2));
                }
                return;
            }
            case "takeProtectedControlCatalog": {
                Long requestId = DiagnosticsSupport.toPositiveLong(call.argument("requestId"));
                Long generation = DiagnosticsSupport.toPositiveLong(call.argument("lifecycleGeneration"));
                // Non-positive or missing ids skip the service and get the {1, 3} reply directly.
                if (requestId != null && generation != null) {
                    ControlCatalogRequestKey key = new ControlCatalogRequestKey(requestId, generation);
                    NexoroVpnService service = NexoroVpnHelper.getRunningService();
                    byte[] catalog;
                    // {1, 3} is the reply for a catalog that is no longer available.
                    if (service != null) {
                        OwnerToken session = service.getCurrentSession();
                        // The catalog is taken only while the current session's generation equals
                        // the request's generation. Otherwise the request is cancelled.
                        if (session != null && session.generation == generation) {
                            catalog = service.nativeCore().takeControlCatalog(requestId, generation);
                            if (!SharedHelpers.bothNullOrEqual(service.getCurrentSession(), session)) {
                                service.nativeCore().cancelControlCatalog(requestId, generation);
                                // Taken bytes from a session that has since been replaced are
                                // zeroed before being swapped for the {1, 3} reply.
                                Arrays.fill(catalog, (byte) 0);
                                catalog = new byte[]{1, 3};
                            }
                        } else {
                            service.nativeCore().cancelControlCatalog(requestId, generation);
                            catalog = new byte[]{1, 3};
                        }
                        if (catalog == null) {
                            catalog = new byte[]{1, 3};
                        }
                    } else {
                        catalog = new byte[]{1, 3};
                    }
                    // Byte 1 of the reply is the catalog status. For example, {1, 3} gives 3 and
                    // the key is dropped, while a reply whose byte 1 is 0 keeps the key tracked.
                    Byte catalogStatus = null;
                    if (1 < catalog.length) {
                        catalogStatus = catalog[1];
                    }
                    if (catalogStatus == null || catalogStatus.byteValue() != 0) {
                        activity.activeRequests.remove(key);
                    }
                    result.success(catalog);
                } else {
                    result.success(new byte[]{1, 3});
                }
                return;
            }
            case "connectedSince":
                // The reply is whatever StatusBroadcaster.connectedSince() returns.
                result.success(StatusBroadcaster.connectedSince());
                return;
            case "selectSelector": {
                String selector = (String) call.argument("selector");
                String tag = (String) call.argument("tag");
                // Both the selector and the tag are required. If either is missing, the call ends
                // with VPN_SELECT_FAILED.
                if (selector != null && tag != null) {
                    activity.runCommand(result, "select selector", new SelectorCoroutine(selector, tag, null, (byte) 2));
                } else {
                    result.error("VPN_SELECT_FAILED", "Missing selector or outbound tag", null);
                }
                return;
            }
            default:
                break;
        }
        result.notImplemented();
    }

    @Override
    public void onResult(Object o) {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                IntentResult outcome = (IntentResult) o;
                // The launch time is read and then cleared first, so it never carries over to a
                // later result.
                Long requestedAt = activity.lastStatsTime;
                String tag = activity.logTag;
                activity.lastStatsTime = null;
                // -1 is Activity.RESULT_OK. A waiting prepare takes priority, then a waiting
                // start; with neither waiting, the grant is only logged.
                if (outcome.resultCode == -1) {
                    ReplyChannel pending = activity.pendingPermissionResult;
                    if (pending != null) {
                        activity.pendingPermissionResult = null;
                        Log.i(tag, "permission granted for prepare");
                        // The reply is wrapped in a try because the channel may refuse a reply
                        // that arrives late; that refusal is only logged.
                        try {
                            pending.success(null);
                        } catch (Throwable t) {
                            Log.w(tag, "late VPN permission result was rejected", t);
                        }
                    } else if (activity.pendingStartResult != null) {
                        Log.i(tag, "permission granted for start");
                        activity.requestNotificationPermission();
                        // The start was armed before the dialog was launched, so it goes straight
                        // to notification permission and the service start.
                        activity.startVpnService();
                    } else {
                        Log.i(tag, "permission granted after request was cancelled");
                    }
                } else {
                    boolean restricted;
                    try {
                        // no_config_vpn is the user restriction that blocks VPN setup. If the
                        // check fails, it is treated as not restricted.
                        UserManager userManager = activity.getSystemService(UserManager.class);
                        restricted = userManager != null && userManager.hasUserRestriction("no_config_vpn");
                    } catch (Throwable t) {
                        restricted = false;
                    }
                    Long elapsed;
                    // Elapsed time since the dialog was launched. It stays null when no launch
                    // time was recorded.
                    if (requestedAt != null) {
                        elapsed = SystemClock.elapsedRealtime() - requestedAt;
                    } else {
                        elapsed = null;
                    }
                    PermissionReason reason;
                    // The reason is chosen in order. Example: launched at 10000 ms and answered at
                    // 10450 ms gives 450, which is NOT_SHOWN; 1200 ms gives no reason, so the log
                    // says "user" and the error carries no details.
                    if (restricted) {
                        reason = PermissionReason.RESTRICTED;
                    } else if (elapsed != null && 0L <= elapsed && elapsed < 700L) {
                        // A denial this quick means the system never showed the dialog.
                        reason = PermissionReason.NOT_SHOWN;
                    } else {
                        reason = null;
                    }
                    Map details = null;
                    if (reason != null) {
                        details = Collections.singletonMap("reason", reason.code);
                    }
                    ReplyChannel pending = activity.pendingPermissionResult;
                    String userReason = "user";
                    if (pending != null) {
                        activity.pendingPermissionResult = null;
                        Log.i(tag, "permission denied for prepare (" + (reason != null ? reason.code : userReason) + ")");
                        try {
                            // The prepare caller gets the denial, with the reason in details when
                            // one was found.
                            pending.error("VPN_PERMISSION_DENIED", "VPN permission denied", details);
                        } catch (Throwable t) {
                            Log.w(tag, "late VPN permission denial was rejected", t);
                        }
                    } else if (activity.pendingStartResult != null) {
                        Log.i(tag, "permission denied for start (" + (reason != null ? reason.code : userReason) + ")");
                        // A waiting start is failed with the same code and details as a prepare
                        // denial.
                        activity.failPendingStart("VPN_PERMISSION_DENIED", "VPN permission denied", details);
                    }
                }
                return;
            }
            default: {
                String tag = activity.logTag;
                // Any kind other than 0 treats its result as a Boolean grant.
                Boolean granted = (Boolean) o;
                try {
                    SharedPreferences.Editor editor = activity.getSharedPreferences("nexoro_permission_state", Context.MODE_PRIVATE).edit();
                    // The prompt is recorded as shown whether it was granted or denied. Failing to
                    // save that is only logged.
                    editor.putBoolean("notification_prompted", true);
                    editor.apply();
                } catch (Throwable t) {
                    Log.w(tag, "notification permission state was not persisted", t);
                }
                Log.i(tag, "notification permission: ".concat(granted.booleanValue() ? "granted" : "denied"));
                return;
            }
        }
    }

    @Override
    public void onMethodCall(CodecPayload call, ReplyChannel result) {
        // Only kind 2 goes to the tunnel handler. Every other kind is matched against the names
        // below.
        switch (this.kind) {
            case 2:
                handleVpnCall(call, result);
                return;
            default:
                break;
        }
        MainActivity activity = this.activity;
        String method = (String) call.method;
        switch (method) {
            case "pendingCrashReports":
                result.success(CrashReporter.listCrashReports(activity));
                return;
            case "takeAppShortcut": {
                // The route is read once and cleared, so a second call returns null until a new
                // route is stored.
                String route = activity.pendingRoute;
                activity.pendingRoute = null;
                result.success(route);
                return;
            }
            case "setAppShortcuts": {
                Iterable keys = ShortcutPublisher.SHORTCUT_IDS;
                // The capacity is sized from the number of shortcut ids, and the next line raises
                // it to at least 16.
                int capacity = JsonUtils.mapCapacity(ListUtils.sizeOrDefault(keys));
                // One entry is kept per key in ShortcutPublisher.SHORTCUT_IDS. A missing argument is stored as
                // null, and the map's starting capacity is at least 16.
                LinkedHashMap labels = new LinkedHashMap(capacity < 16 ? 16 : capacity);
                for (Object key : keys) {
                    labels.put(key, (String) call.argument((String) key));
                }
                // runCommand receives the reply channel together with the coroutine that publishes
                // the shortcuts.
                activity.runCommand(result, "publish launcher shortcuts", new ShortcutPublishCoroutine(activity, labels, null));
                return;
            }
            case "shareImage": {
                // A missing path or title becomes an empty string. A throw or a false result is
                // answered with share_failed.
                String path = (String) call.argument("path");
                if (path == null) {
                    path = "";
                }
                String rawTitle = (String) call.argument("title");
                String title = rawTitle == null ? "" : rawTitle;
                boolean shared;
                try {
                    shared = SharedHelpers.shareImage(activity, path, title);
                } catch (Throwable t) {
                    Log.w(activity.logTag, "image share failed", t);
                    shared = false;
                }
                if (shared) {
                    result.success(null);
                    return;
                }
                result.error("share_failed", null, null);
                return;
            }
            case "physicalNetwork": {
                // Monitoring is started first so the tracker has entries. The first tracked
                // network with usable capabilities wins, and the reply is null when there is none.
                activity.startNetworkMonitoring();
                ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
                PhysicalNetworkInfo info = null;
                if (connectivity != null) {
                    ArrayList entries = activity.networkTracker.entries();
                    int size = entries.size();
                    for (int index = 0; index < size; index++) {
                        CacheKey entry = (CacheKey) entries.get(index);
                        NetworkCapabilities capabilities;
                        try {
                            capabilities = connectivity.getNetworkCapabilities((Network) entry.first);
                        } catch (Throwable t) {
                            capabilities = null;
                        }
                        // A network whose capabilities can't be read, or that isUsableNetwork
                        // turns down, is skipped.
                        if (capabilities == null || !MainActivity.isUsableNetwork(capabilities)) {
                            continue;
                        }
                        LinkProperties properties;
                        try {
                            properties = connectivity.getLinkProperties((Network) entry.first);
                        } catch (Throwable t) {
                            properties = null;
                        }
                        Collection addresses = null;
                        List<LinkAddress> linkAddresses;
                        if (properties != null && (linkAddresses = properties.getLinkAddresses()) != null) {
                            ArrayList list = new ArrayList(ListUtils.sizeOrDefault(linkAddresses));
                            for (LinkAddress address : linkAddresses) {
                                list.add(address.getAddress());
                            }
                            addresses = list;
                        }
                        // Without link properties the address list is empty, so the network is
                        // reported without a global IPv6 address.
                        if (addresses == null) {
                            addresses = kotlin.collections.EmptyList.INSTANCE;
                        }
                        boolean wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        boolean cellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                        boolean ethernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                        // Type precedence is wifi, then cellular, then ethernet, so a network with
                        // both wifi and cellular transports is reported as wifi.
                        String type = wifi ? "wifi" : cellular ? "cellular" : ethernet ? "ethernet" : "other";
                        boolean globalIpv6 = false;
                        for (Object address : addresses) {
                            if (!(address instanceof Inet6Address)) {
                                continue;
                            }
                            // Example: 2001:db8::1 starts with 0x20, and 0x20 & 0xe0 = 0x20, so it
                            // counts; fe80::1 starts with 0xfe, and 0xfe & 0xe0 = 0xe0, so it does
                            // not.
                            byte[] raw = ((Inet6Address) address).getAddress();
                            // 2000::/3 is the global unicast range.
                            if (raw.length != 0 && (raw[0] & 0xe0) == 32) {
                                globalIpv6 = true;
                                break;
                            }
                        }
                        info = new PhysicalNetworkInfo(type, globalIpv6);
                        // The loop stops at the first usable network, even if that network has no
                        // global IPv6 address.
                        break;
                    }
                }
                Object reply = null;
                if (info != null) {
                    reply = JsonUtils.mapOf(new CacheKey("type", info.type), new CacheKey("ipv6Address", info.hasGlobalIpv6));
                }
                result.success(reply);
                return;
            }
            case "acknowledgePreviousProcessExit": {
                // Any Number is accepted. longValue truncates, so 12.9 becomes 12, and zero or a
                // negative value is rejected.
                Number number = (Number) call.argument("timestampMs");
                Long timestamp;
                if (number != null) {
                    timestamp = number.longValue();
                } else {
                    timestamp = null;
                }
                if (timestamp != null && timestamp > 0L) {
                    long acknowledged = timestamp;
                    String tag = activity.logTag;
                    try {
                        SharedPreferences preferences = activity.getSharedPreferences("nexoro_process_exit_state", Context.MODE_PRIVATE);
                        // Only a timestamp newer than the stored one is written, so the stored
                        // value only grows. The synchronous commit's failure is logged, and the
                        // reply is still success.
                        if (acknowledged > preferences.getLong("last_acknowledged_exit_timestamp", 0L)
                                && !preferences.edit().putLong("last_acknowledged_exit_timestamp", acknowledged).commit()) {
                            Log.w(tag, "process exit acknowledgement was not committed");
                        }
                    } catch (Throwable t) {
                        Log.w(tag, "process exit acknowledgement failed", t);
                    }
                    result.success(null);
                    return;
                }
                result.error("INVALID_PROCESS_EXIT_TIMESTAMP", "A positive process exit timestamp is required", null);
                return;
            }
            case "excludedApps":
                // The reply is whatever ExcludedApps.load returns for this activity.
                result.success(ExcludedApps.load(activity));
                return;
            case "requestStoreReview":
                // The reply is always false.
                result.success(Boolean.FALSE);
                return;
            case "wallpaperAccent":
                // On API 31 (S) and later the reply is the system accent colour as an int; on
                // older releases it is null.
                result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? Integer.valueOf(activity.getColor(android.R.color.system_accent1_500)) : null);
                return;
            case "hasInternet": {
                // Unusable tracked networks are pruned first, and the answer is then whether any
                // tracked network remains.
                activity.startNetworkMonitoring();
                ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
                boolean hasNetwork = false;
                if (connectivity != null) {
                    ArrayList entries = activity.networkTracker.entries();
                    int size = entries.size();
                    boolean pruned = false;
                    for (int index = 0; index < size; index++) {
                        CacheKey entry = (CacheKey) entries.get(index);
                        NetworkCapabilities capabilities;
                        try {
                            capabilities = connectivity.getNetworkCapabilities((Network) entry.first);
                        } catch (Throwable t) {
                            // A failed capability lookup skips the entry without pruning it, so
                            // that network still counts toward the answer.
                            continue;
                        }
                        if (!MainActivity.isUsableNetwork(capabilities)) {
                            // Drop the entry only if it was not replaced in the meantime.
                            TombstoneReader cache = activity.networkTracker;
                            boolean removed = false;
                            synchronized (cache) {
                                // The value is compared by identity against the snapshot. A
                                // network whose entry was replaced since the snapshot keeps its
                                // new entry. position counts each removal.
                                if (((LinkedHashMap) cache.input).get(entry.first) == entry.second) {
                                    ((LinkedHashMap) cache.input).remove(entry.first);
                                    cache.position += 1L;
                                    removed = true;
                                }
                            }
                            if (removed) {
                                pruned = true;
                            }
                        }
                    }
                    if (pruned) {
                        Log.i(activity.logTag, "pruned stale underlying network before health probe");
                    }
                    TombstoneReader cache = activity.networkTracker;
                    synchronized (cache) {
                        // The emptiness check takes the same lock as the pruning, so it sees a
                        // consistent map.
                        hasNetwork = !((LinkedHashMap) cache.input).isEmpty();
                    }
                }
                result.success(hasNetwork);
                return;
            }
            case "appIcon": {
                String packageName = (String) call.argument("packageName");
                Number size = (Number) call.argument("sizePx");
                // The size defaults to 96 px. An empty or missing package name gives null at once;
                // otherwise the IO coroutine replies later.
                int sizePx = size != null ? size.intValue() : 96;
                if (packageName != null && packageName.length() != 0) {
                    Coroutines.launch(activity.ioScope, new AppIconCoroutine(activity, packageName, sizePx, result, null));
                    return;
                }
                result.success(null);
                return;
            }
            case "openDataUsage": {
                // Candidates are tried in order: background data restrictions, then general data
                // usage on API 28 (P) and later, then app details.
                ListBuilder intents = new ListBuilder(10);
                Uri uri = Uri.parse("package:" + activity.getPackageName());
                intents.add(new Intent("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS", uri));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    intents.add(new Intent("android.settings.DATA_USAGE_SETTINGS"));
                }
                Uri detailsUri = Uri.parse("package:" + activity.getPackageName());
                intents.add(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", detailsUri));
                boolean opened = false;
                ListIterator iterator = CollectionsKt.build(intents).listIterator(0);
                while (iterator.hasNext()) {
                    Intent intent = (Intent) iterator.next();
                    // The loop stops at the first intent for which PlatformIntents.canHandle
                    // returns true.
                    if (PlatformIntents.canHandle(activity, intent)) {
                        // Falling back to the app details screen does not count as opening data usage.
                        opened = !SharedHelpers.bothNullOrEqual(intent.getAction(), "android.settings.APPLICATION_DETAILS_SETTINGS");
                        break;
                    }
                }
                result.success(opened);
                return;
            }
            case "previousUnexpectedExits":
                result.success(activity.collectProcessExits());
                return;
            case "info": {
                // Null Build strings are sent as empty strings so every key has a String value.
                String manufacturer = Build.MANUFACTURER;
                CacheKey manufacturerEntry = new CacheKey("manufacturer", manufacturer == null ? "" : manufacturer);
                String brand = Build.BRAND;
                CacheKey brandEntry = new CacheKey("brand", brand == null ? "" : brand);
                String model = Build.MODEL;
                CacheKey modelEntry = new CacheKey("model", model == null ? "" : model);
                CacheKey sdkEntry = new CacheKey("sdkInt", Build.VERSION.SDK_INT);
                String[] abis;
                // The ABI list is chosen by the process's bitness. Its first entry is sent, or an
                // empty string when the list is empty.
                if (android.os.Process.is64Bit()) {
                    abis = Build.SUPPORTED_64_BIT_ABIS;
                } else {
                    abis = Build.SUPPORTED_32_BIT_ABIS;
                }
                Object abi = null;
                if (abis.length != 0) {
                    abi = abis[0];
                }
                CacheKey abiEntry = new CacheKey("abi", abi == null ? "" : abi);
                int ramMb;
                try {
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
                    if (activityManager != null) {
                        activityManager.getMemoryInfo(memoryInfo);
                    }
                    // Total memory in MiB, truncated. For example, 8000000000 bytes divided by
                    // 1048576 gives 7629. Without an ActivityManager the total stays 0, so the
                    // result is 0.
                    ramMb = (int) (memoryInfo.totalMem / 1048576L);
                } catch (Throwable t) {
                    ramMb = 0;
                }
                result.success(JsonUtils.mapOf(manufacturerEntry, brandEntry, modelEntry, sdkEntry, abiEntry,
                        new CacheKey("ramMb", ramMb)));
                return;
            }
            case "requestBatteryUnrestricted": {
                PowerManager powerManager = activity.getSystemService(PowerManager.class);
                // Nothing is requested when the app is already exempt or PowerManager is missing.
                // The reply is null in every case.
                if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    Uri uri = Uri.parse("package:" + activity.getPackageName());
                    // The direct exemption request is tried first, then app details, then the
                    // general battery optimisation list.
                    if (!PlatformIntents.canHandle(activity,
                            new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", uri))
                            && !PlatformIntents.canHandle(activity,
                            new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri))) {
                        PlatformIntents.canHandle(activity, new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                    }
                }
                result.success(null);
                return;
            }
            case "backgroundExecutionStatus":
                // runCommand receives the reply channel together with the coroutine that reads the
                // background execution status.
                activity.runCommand(result, "read background execution status", new StatusCoroutine(activity, null, (byte) 1));
                return;
            case "syncNotices": {
                String language = (String) call.argument("language");
                String country = (String) call.argument("country");
                String tier = (String) call.argument("tier");
                String channelName = (String) call.argument("channelName");
                String updatesChannelName = (String) call.argument("updatesChannelName");
                String updateTitle = (String) call.argument("updateTitle");
                String updateBody = (String) call.argument("updateBody");
                SharedPreferences preferences = activity.getSharedPreferences("nexoro_notices", Context.MODE_PRIVATE);
                // The notice strings are stored as sent. In SharedPreferences a null putString
                // removes that key.
                preferences.edit().putString("language", language).putString("country", country)
                        .putString("tier", tier).putString("channel_name", channelName)
                        .putString("updates_channel_name", updatesChannelName).putString("update_title", updateTitle)
                        .putString("update_body", updateBody).apply();
                JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
                // The periodic job is scheduled only when none with this id is pending, so
                // repeated calls keep one job. It runs every 3600000 ms (one hour), needs any
                // network (type 1) and persists across reboots.
                if (scheduler != null && scheduler.getPendingJob(1314390018) == null) {
                    ComponentName component = new ComponentName(activity, AppNoticeJob.class);
                    JobInfo job = new JobInfo.Builder(1314390018, component).setPeriodic(3600000L)
                            .setRequiredNetworkType(1).setPersisted(true).build();
                    try {
                        // schedule can throw, for example for a persisted job without boot
                        // permission. The failure is logged and the sync still runs.
                        scheduler.schedule(job);
                    } catch (Throwable t) {
                        Log.w("CorvaneNotices", "notice job was not scheduled", t);
                    }
                }
                // A named thread runs one sync immediately with the application context, so it
                // does not hold on to the activity.
                Thread thread = new Thread(new NoticeSyncRunnable(activity.getApplicationContext(), (byte) 0));
                thread.setName("corvane-notices-now");
                thread.start();
                result.success(null);
                return;
            }
            case "openVpnSettings": {
                boolean opened;
                try {
                    // The reply is true when startActivity did not throw, and false when it did.
                    activity.startActivity(new Intent("android.settings.VPN_SETTINGS")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    opened = true;
                } catch (Throwable t) {
                    opened = false;
                }
                result.success(opened);
                return;
            }
            case "usageDays": {
                Iterable days;
                synchronized (UsageLedgerLock.lock) {
                    // The days are loaded and sorted under UsageLedgerLock.lock. The maps are built
                    // outside the lock.
                    days = ListUtils.sortedWith(UsageLedgerLock.load(activity).buckets.values(), new EntryComparator((byte) 7));
                }
                ArrayList list = new ArrayList(ListUtils.sizeOrDefault(days));
                for (Object item : days) {
                    DailyBucket day = (DailyBucket) item;
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
                    // day counts days since the epoch, and 86400000 ms is one day, so day 1
                    // formats as the date one day after the epoch. Calendar months start at 0,
                    // hence the +1.
                    calendar.setTimeInMillis(day.day * 86400000L);
                    String date = String.format(Locale.ROOT, "%04d-%02d-%02d", calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                    // Each day becomes one map. The list keeps the sorted order produced under the
                    // lock.
                    list.add(JsonUtils.mapOf(new CacheKey("date", date),
                            new CacheKey("protectedMillis", day.protectedMsTotal),
                            new CacheKey("uploadBytes", day.txTotal),
                            new CacheKey("downloadBytes", day.receivedBytesTotal),
                            new CacheKey("routes", day.routes),
                            new CacheKey("blockedAds", day.blockedUdpTotal),
                            new CacheKey("blockedThreats", day.blockedIpv6Total)));
                }
                result.success(list);
                return;
            }
            case "launchableApps":
                // The IO coroutine gets the reply channel and replies when it has finished listing
                // apps.
                Coroutines.launch(activity.ioScope, new LaunchableAppsCoroutine(activity, result, null, (byte) 2));
                return;
            case "previousUnexpectedExit":
                // The first collected exit, or null when there is none.
                result.success(ListUtils.firstOrNull(activity.collectProcessExits()));
                return;
            case "acknowledgeCrashReport": {
                String id = (String) call.argument("id");
                if (id != null && id.length() != 0) {
                    // An id is deleted only if it matches the crash-file pattern. A non-matching
                    // id still gets success, and the result of delete is ignored.
                    if (CrashReporter.CRASH_FILE_PATTERN.matches(id)) {
                        File directory = CrashReporter.getCrashDirectory(activity);
                        new File(directory, id.concat(".json")).delete();
                    }
                    result.success(null);
                    return;
                }
                result.error("INVALID_CRASH_REPORT_ID", "A crash report id is required", null);
                return;
            }
            case "setExcludedApps": {
                List packages = (List) call.argument("packages");
                List requested = packages == null ? kotlin.collections.EmptyList.INSTANCE : packages;
                String ownPackage = activity.getPackageName();
                // The requested list is sanitized against this app's own package name before it is
                // stored or compared.
                List sanitized = ExcludedApps.sanitize(requested, ownPackage);
                SharedPreferences preferences = activity.getSharedPreferences("nexoro_excluded_apps", Context.MODE_PRIVATE);
                Set defaults = ExcludedApps.DEFAULTS;
                ArrayList installedDefaults = new ArrayList();
                for (Object candidate : defaults) {
                    if (ExcludedApps.isInstalled(activity, (String) candidate)) {
                        installedDefaults.add(candidate);
                    }
                }
                Iterable storedDeclined = preferences.getStringSet("declined_defaults", null);
                Iterable declined = storedDeclined == null ? EmptySet.INSTANCE : storedDeclined;
                // Example: defaults {A,B,C}, installed {A,B}, stored declined {B,C}, request [A].
                // Then C stays declined, B becomes declined, and the stored set is {C,B}.
                Set requestedSet = ListUtils.toSet(sanitized);
                // Declined defaults that are not installed right now stay declined.
                ArrayList keptDeclined = new ArrayList();
                for (Object candidate : declined) {
                    String name = (String) candidate;
                    if (defaults.contains(name) && !installedDefaults.contains(name)) {
                        keptDeclined.add(candidate);
                    }
                }
                ArrayList newlyDeclined = new ArrayList();
                // Every installed default that is missing from the request is declined now, so
                // dropping a default from the list records it as declined.
                int size = installedDefaults.size();
                for (int index = 0; index < size; index++) {
                    Object candidate = installedDefaults.get(index);
                    if (!requestedSet.contains((String) candidate)) {
                        newlyDeclined.add(candidate);
                    }
                }
                Set declinedSet = ListUtils.toSet(ListUtils.plus(keptDeclined, newlyDeclined));
                // The packages and declined sets are committed together. commit writes
                // synchronously, and its result is not checked.
                preferences.edit().putStringSet("packages", ListUtils.toSet(sanitized))
                        .putStringSet("declined_defaults", declinedSet).commit();
                // The reply is the description built from the sanitized list, the declined set,
                // the installed defaults and the package name.
                result.success(ExcludedApps.describe(sanitized, declinedSet, installedDefaults, activity.getPackageName()));
                return;
            }
            case "openAutostart": {
                // Matching uses lowercase substrings of manufacturer plus brand. The branches are
                // tested in order, so a device matching two branches gets only the first.
                String device = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
                ListBuilder intents = new ListBuilder(10);
                if (StringsKt.contains(device, "realme", false) || StringsKt.contains(device, "oppo", false)
                        || StringsKt.contains(device, "oneplus", false)) {
                    intents.add(new Intent("com.oplus.battery.permission.startup.StartupAppListActivity")
                            .setPackage("com.oplus.battery"));
                    intents.add(new Intent("safe.intent.action.OPT_AUTO_APP_ACTIVITY")
                            .setPackage("com.oplus.battery"));
                    intents.add(new Intent().setClassName("com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                    intents.add(new Intent().setClassName("com.oppo.safe",
                            "com.oppo.safe.permission.startup.StartupAppListActivity"));
                    intents.add(new Intent().setClassName("com.oneplus.security",
                            "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
                } else if (StringsKt.contains(device, "xiaomi", false) || StringsKt.contains(device, "redmi", false)
                        || StringsKt.contains(device, "poco", false)) {
                    intents.add(new Intent().setClassName("com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                } else if (StringsKt.contains(device, "vivo", false) || StringsKt.contains(device, "iqoo", false)) {
                    intents.add(new Intent().setClassName("com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                } else if (StringsKt.contains(device, "tecno", false) || StringsKt.contains(device, "infinix", false)
                        || StringsKt.contains(device, "itel", false) || StringsKt.contains(device, "transsion", false)) {
                    intents.add(new Intent().setClassName("com.transsion.phonemaster",
                            "com.cyin.himgr.autostart.AutoStartActivity"));
                } else if (StringsKt.contains(device, "huawei", false) || StringsKt.contains(device, "honor", false)) {
                    intents.add(new Intent().setClassName("com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                    intents.add(new Intent().setClassName("com.hihonor.systemmanager",
                            "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                } else if (StringsKt.contains(device, "asus", false)) {
                    intents.add(new Intent().setClassName("com.asus.mobilemanager",
                            "com.asus.mobilemanager.autostart.AutoStartActivity"));
                } else if (StringsKt.contains(device, "samsung", false)) {
                    intents.add(new Intent("com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY")
                            .setPackage("com.samsung.android.lool")
                            .putExtra("activity_type", 2));
                    intents.add(new Intent().setClassName("com.samsung.android.lool",
                            "com.samsung.android.sm.ui.battery.BatteryActivity"));
                    intents.add(new Intent().setClassName("com.samsung.android.lool",
                            "com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity"));
                    intents.add(new Intent().setClassName("com.samsung.android.lool",
                            "com.samsung.android.sm.battery.ui.BatteryActivity"));
                } else if (StringsKt.contains(device, "nokia", false) || StringsKt.contains(device, "hmd", false)) {
                    intents.add(new Intent().setClassName("com.evenwell.powersaving.g3",
                            "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"));
                } else if (StringsKt.contains(device, "letv", false) || StringsKt.contains(device, "leeco", false)) {
                    intents.add(new Intent().setClassName("com.letv.android.letvsafe",
                            "com.letv.android.letvsafe.AutobootManageActivity"));
                } else if (StringsKt.contains(device, "meizu", false)) {
                    intents.add(new Intent().setClassName("com.meizu.safe",
                            "com.meizu.safe.permission.SmartBGActivity"));
                } else if (StringsKt.contains(device, "lenovo", false)) {
                    intents.add(new Intent().setClassName("com.lenovo.security",
                            "com.lenovo.security.autorun.AutorunActivity"));
                }
                // The loop stops at the first candidate canHandle accepts and replies true. A
                // device that matches no branch has an empty list and goes straight to the
                // fallback.
                boolean opened = true;
                ListIterator iterator = CollectionsKt.build(intents).listIterator(0);
                while (true) {
                    if (!iterator.hasNext()) {
                        // No vendor screen could be opened; fall back to the app details screen.
                        Uri uri = Uri.parse("package:" + activity.getPackageName());
                        PlatformIntents.canHandle(activity, new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri));
                        opened = false;
                        break;
                    }
                    Intent intent = (Intent) iterator.next();
                    if (PlatformIntents.canHandle(activity, intent)) {
                        break;
                    }
                }
                // The reply is false whenever the app details fallback was used, whether or not
                // that screen opened.
                result.success(opened);
                return;
            }
            case "openAppDetails":
                try {
                    Uri uri = Uri.parse("package:" + activity.getPackageName());
                    // The reply is null whether or not the settings screen opened.
                    activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Throwable t) {
                    // Opening the settings screen is best effort.
                }
                result.success(null);
                return;
            case "installReferrer": {
                ReplyAdapter reply = new ReplyAdapter(result, (byte) 1);
                SharedPreferences preferences = activity.getApplicationContext()
                        .getSharedPreferences("nexoro_install_referrer", Context.MODE_PRIVATE);
                // The cached state lives in the application context's preferences, so it is shared
                // with work that outlives the activity.
                boolean done = preferences.getBoolean("done", false);
                String referrer = preferences.getString("referrer", null);
                long clickSeconds = preferences.getLong("click_seconds", 0L);
                int attempts = preferences.getInt("attempts", 0);
                ReferrerState state = new ReferrerState(done, referrer, clickSeconds, attempts);
                // Once done is stored, the cached answer is sent: found when a referrer exists,
                // none otherwise.
                if (done) {
                    String status = referrer != null ? "found" : done ? "none" : "pending";
                    reply.accept(JsonUtils.mapOf(new CacheKey("status", status), new CacheKey("referrer", referrer),
                            new CacheKey("clickSeconds", clickSeconds)));
                    return;
                }
                Handler handler = new Handler(Looper.getMainLooper());
                // The AtomicBoolean and the main-looper handler go to ReferrerQuery, which answers
                // through the adapter.
                AtomicBoolean finished = new AtomicBoolean(false);
                new ReferrerQuery(finished, state, preferences, handler, reply).run(ReferrerSource.DEFAULT);
                return;
            }
            case "storeCountry": {
                ReplyAdapter reply = new ReplyAdapter(result, (byte) 0);
                // The work is posted to the main looper and answered through the adapter, not
                // inline.
                new Handler(Looper.getMainLooper()).post(new DispatchRunnable(reply, (byte) 13));
                return;
            }
            case "vpnLockdownState": {
                NexoroVpnService service = NexoroVpnHelper.getRunningService();
                if (service != null) {
                    // A running service refreshes its always-on state before the stored value is
                    // read.
                    service.refreshAlwaysOnState();
                }
                String state = activity.getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE).getString("vpn_lockdown", null);
                // The reply is "unknown" when vpn_lockdown has never been stored.
                result.success(state == null ? "unknown" : state);
                return;
            }
            case "isBatteryUnrestricted":
                // runCommand receives the reply channel together with the coroutine that reads the
                // battery exemption.
                activity.runCommand(result, "read battery exemption", new StatusCoroutine(activity, null, (byte) 0));
                return;
            default:
                break;
        }
        // Names with no case in either switch are answered with notImplemented.
        result.notImplemented();
    }
}
