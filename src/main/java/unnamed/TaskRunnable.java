/*
 * Runs one deferred action chosen by kind, applied to the two stored objects whose types that
 * kind's casts expect. Most kinds pass a result or error to a callback, reply channel, file
 * picker, font callback or continuation. Kinds 16 to 18 turn network, VPN status and traffic
 * updates into events for MainActivity's session and drop stale or repeated ones; kind 17 also
 * settles pending start and stop requests. Failures inside kinds 16 to 19 are caught and logged
 * rather than rethrown, while the other kinds let exceptions propagate out of run.
 */
package unnamed;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import java.io.Serializable;

import unnamed.ResultUtils.Result;
import kotlin.Unit;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CoroutineDispatcher;

import st.nexoro.vpn.MainActivity;
import st.nexoro.vpn.NexoroVpnService;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch of run. Values outside 0 to 21, including negative bytes, fall to the
     * default branch.
     */
    public final byte kind;
    /**
     * The two operands. Their required types depend on kind, and a mismatch shows up as a
     * ClassCastException only when run executes.
     */
    public final Object first, second;

    /**
     * Nothing is checked here. kind must name the branch whose casts fit firstValue and secondValue.
     */
    public TaskRunnable(Object firstValue, Object secondValue, byte kind) {
        this.kind = kind;
        this.first = firstValue;
        this.second = secondValue;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Stays null until a session dispatch in kind 16 or 18 completes. The Result built from it
        // then holds Unit, or null when there was no session.
        Unit unit = null;
        switch (this.kind) {
            // Hands the sink a ResultDispatch built from the pending request and the channel; no
            // callback is invoked directly here.
            case 0:
                SessionChannel sessionChannel = (SessionChannel) this.first;
                ResultHolder pendingRequest = (ResultHolder) this.second;
                int i = ProtocolVersions.CURRENT;
                sessionChannel.sink.dispatch(new ResultDispatch(pendingRequest, sessionChannel));
                return;
            // Delivers the value to the holder's callback. A null callback goes to
            // throwUninitialized; if that helper returns, throw null raises a
            // NullPointerException, so this branch never ends normally without a callback.
            case 1:
                ResultHolder callbackHolder = (ResultHolder) this.first;
                Object resultValue = this.second;
                ResultCallback resultCallback = callbackHolder.callback;
                if (resultCallback != null) {
                    resultCallback.onResult(resultValue);
                    return;
                } else {
                    SharedHelpers.throwUninitialized("callback");
                    throw null;
                }
            // Passes second as a success value to a bare callback, the same action as the default
            // branch.
            case 2:
                ((ResultCallback) this.first).onResult(this.second);
                return;
            // Kinds 3 to 5 reach the callback through the channel's callback() accessor. Kind 3
            // reports success, kind 4 unwraps the value held in a FailureDetail before reporting
            // it as an error, and kind 5 passes second on as the error unchanged.
            case 3:
                ResultChannel resultChannel = (ResultChannel) this.first;
                Object completion = this.second;
                resultChannel.callback().onResult(completion);
                return;
            case 4:
                ResultChannel detailChannel = (ResultChannel) this.first;
                FailureDetail failureDetail = (FailureDetail) this.second;
                detailChannel.callback().onError(failureDetail.value);
                return;
            case 5:
                ResultChannel errorChannel = (ResultChannel) this.first;
                Object failure = this.second;
                errorChannel.callback().onError(failure);
                return;
            // Reports second as an error straight to the callback, without unwrapping.
            case 6:
                ((ResultCallback) this.first).onError(this.second);
                return;
            // Same as kind 1: the held callback must be set, or the uninitialized helper is
            // called.
            case 7:
                ResultHolder resultHolder = (ResultHolder) this.first;
                Object operationResult = this.second;
                ResultCallback heldCallback = resultHolder.callback;
                if (heldCallback != null) {
                    heldCallback.onResult(operationResult);
                    return;
                } else {
                    SharedHelpers.throwUninitialized("callback");
                    throw null;
                }
            case 8:
                // Kinds 8 and 9 were the credential provider's failure listeners, inlined here.
                ((ResultCallback) this.first).onError(((FailureDetail) this.second).value);
                return;
            case 9:
                ((ResultCallback) this.first).onError((Exception) this.second);
                return;
            // Sends second to the reply channel as a byte-array success.
            case 10:
                ((ReplyChannel) this.first).success((byte[]) this.second);
                return;
            // Reports a failure with the code cipher and the exception's simple class name as the
            // message. The exception's own message is not sent, and details are null.
            case 11:
                ((ReplyChannel) this.first).error("cipher", ((Exception) this.second).getClass().getSimpleName(), null);
                return;
            // Finishes the picker with the path part of the Uri. Uri.getPath can return null,
            // which is then passed on as the result.
            case 12:
                ((FilePickerDelegate) this.first).finishWithResult(((Uri) this.second).getPath());
                return;
            // Finishes the picker with a fixed error text plus the exception's message, which may
            // be null.
            case 13:
                ((FilePickerDelegate) this.first).finishWithError("Error while saving file", ((Exception) this.second).getMessage());
                return;
            // Resumes the continuation with Unit in the current thread when it is bound to the
            // given dispatcher, instead of posting the resume through that dispatcher.
            case 14:
                ((CancellableContinuation) this.first).resumeUndispatched((CoroutineDispatcher) this.second, Unit.INSTANCE);
                return;
            // Encodes a three-field JSON status of a referrer lookup. A non-null referrer gives
            // found whatever finished holds; otherwise finished gives none and unfinished gives
            // pending. For example, referrer null with finished true yields status none, a null
            // referrer and the click seconds as stored.
            case 15:
                ReplyAdapter eventSink = (ReplyAdapter) this.first;
                ReferrerResult referrerResult = (ReferrerResult) this.second;
                String str = referrerResult.referrer;
                String status;
                if (str != null) {
                    status = "found";
                } else if (referrerResult.finished) {
                    status = "none";
                } else {
                    status = "pending";
                }
                eventSink.accept(JsonUtils.encode(new CacheKey("status", status), new CacheKey("referrer", str), new CacheKey("clickSeconds", referrerResult.clickSeconds)));
                return;
            // Sends MainActivity's session a net event from a network update, at most once per
            // state within the dedup window.
            case 16:
                MainActivity mainActivity = (MainActivity) this.first;
                NetworkUpdate networkUpdate = (NetworkUpdate) this.second;
                // The tracker is read under its own lock. If limit (its generation) no longer
                // equals the update's, staleSnapshot(j) replaces the current update.
                TombstoneReader networkTracker = mainActivity.networkTracker;
                long j = networkUpdate.generation;
                NetworkUpdate networkSnapshot;
                synchronized (networkTracker) {
                    networkSnapshot = networkTracker.limit == j ? networkTracker.snapshot() : networkTracker.staleSnapshot(j);
                }
                // An unchanged update emits nothing and leaves the dedup state untouched.
                if (networkSnapshot.changed) {
                    // Elapsed realtime is monotonic, so the 30 s window below does not move with
                    // wall-clock changes. It is read before the interfaceState lock is taken.
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    InterfaceState interfaceState = mainActivity.networkSnapshot;
                    boolean online = networkSnapshot.online;
                    long snapshotTimestamp = networkSnapshot.timestamp;
                    synchronized (interfaceState) {
                        // Keyed on the online flag and the snapshot timestamp. For example, (true,
                        // 1000) already recorded 12 s ago is dropped, but the same pair 31 s
                        // later, or with sinceLast negative, is delivered again.
                        CacheKey cacheKey = new CacheKey(Boolean.valueOf(online), Long.valueOf(snapshotTimestamp));
                        // The same state reported again within 30 s is not delivered twice.
                        if (cacheKey.equals((CacheKey) interfaceState.last)) {
                            long sinceLast = elapsedRealtime - interfaceState.lastTime;
                            if (0 <= sinceLast && sinceLast < 30000) {
                                return;
                            }
                        }
                        // last and lastTime are recorded before delivery, even when the sink is
                        // null or dispatch throws. A repeat within 30 s is then still suppressed.
                        interfaceState.last = cacheKey;
                        interfaceState.lastTime = elapsedRealtime;
                    }
                    Object result;
                    // A null sink is skipped silently. Dispatch failures are logged as
                    // warnings and never rethrown.
                    try {
                        SessionHandle eventDispatcher = mainActivity.session;
                        if (eventDispatcher != null) {
                            // The event carries only the type net and the online flag; the
                            // timestamp used for dedup is not sent.
                            eventDispatcher.dispatch((Serializable) JsonUtils.encode(new CacheKey("type", "net"), new CacheKey("online", Boolean.valueOf(networkSnapshot.online))));
                            unit = Unit.INSTANCE;
                        }
                        result = Result.constructor_impl(unit);
                    } catch (Throwable th) {
                        result = ResultUtils.failureOf(th);
                    }
                    Throwable netEventError = Result.exceptionOrNull_impl(result);
                    if (netEventError != null) {
                        Log.w(mainActivity.logTag, "network event delivery failed", netEventError);
                    }
                }
                return;
            // Handles a tunnel status snapshot for MainActivity in a fixed order: stale check,
            // pending-start check, log, event delivery, then resolution of the pending start and
            // of a pending stop.
            case 17:
                StatusSnapshot tunnelSnapshot = (StatusSnapshot) this.first;
                MainActivity statusActivity = (MainActivity) this.second;
                // Throws NullPointerException for a null snapshot before any state is read.
                tunnelSnapshot.getClass();
                // Only the snapshot equal to the service's current statusSnapshot is handled. Any
                // other is logged with its generation and revision and dropped.
                if (!SharedHelpers.bothNullOrEqual(NexoroVpnService.statusSnapshot, tunnelSnapshot)) {
                    String tag = statusActivity.logTag;
                    long generation = tunnelSnapshot.generation;
                    long revision = tunnelSnapshot.epoch;
                    // The log line joins both counters, for example generation=3 revision=7.
                    Log.i(tag, ResultUtils.buildMessage("stale status dropped: generation=", generation, " revision=").append(revision).toString());
                    return;
                }
                // vpnState is read once and used for logging, delivery and the start resolution
                // below.
                VpnState vpnState = tunnelSnapshot.status;
                ResultSink pendingStart = statusActivity.pendingStartResult;
                // Null when no start is pending or the pending start has no reply target; both
                // lock blocks below are then skipped.
                ReplyTarget pendingSlot = pendingStart != null ? pendingStart.replyTarget : null;
                // Whether this status settles the pending start owned by this slot.
                boolean startSettled = false;
                if (pendingSlot != null) {
                    synchronized (pendingSlot) {
                        OwnerToken slotOwner = pendingSlot.session;
                        // Only an open slot whose owner owns this snapshot is considered. Connected,
                        // Disconnected and RendererError settle the start. Connecting, Stopping
                        // and Waiting leave it pending. Any other state throws
                        // NoWhenBranchMatchedException while the lock is held.
                        if (slotOwner != null && !pendingSlot.cancelled && tunnelSnapshot.matches(slotOwner)) {
                            VpnState ownedState = tunnelSnapshot.status;
                            if (ownedState.equals(ConnectedState.INSTANCE) || ownedState.equals(DisconnectedState.INSTANCE) || (ownedState instanceof RendererError)) {
                                startSettled = true;
                            } else if (!ownedState.equals(ConnectingState.INSTANCE) && !ownedState.equals(StoppingState.INSTANCE) && !ownedState.equals(WaitingState.INSTANCE)) {
                                throw new kotlin.NoWhenBranchMatchedException();
                            }
                        }
                    }
                }
                // Every current snapshot is logged by its kind, even when delivery is held back.
                Log.i(statusActivity.logTag, "status: " + vpnState.getKind());
                // While a pending start has no owner yet, the status is held back.
                boolean deliverStatus = true;
                // The slot is read again under a second lock, so its owner may differ from the
                // check above; if an owner is set by now, the status is delivered.
                if (pendingSlot != null) {
                    synchronized (pendingSlot) {
                        if (!pendingSlot.cancelled && pendingSlot.session == null) {
                            deliverStatus = false;
                        }
                    }
                }
                // A held-back status is not queued; only later snapshots can reach the session.
                if (deliverStatus) {
                    Object statusResult;
                    try {
                        SessionHandle statusSession = statusActivity.session;
                        Unit statusDispatched;
                        if (statusSession != null) {
                            statusSession.dispatch(StatusEvents.toStatusEvent(tunnelSnapshot));
                            statusDispatched = Unit.INSTANCE;
                        } else {
                            statusDispatched = null;
                        }
                        statusResult = Result.constructor_impl(statusDispatched);
                    } catch (Throwable statusFailure) {
                        statusResult = ResultUtils.failureOf(statusFailure);
                    }
                    Throwable statusEventError = Result.exceptionOrNull_impl(statusResult);
                    if (statusEventError != null) {
                        Log.w(statusActivity.logTag, "VPN status event delivery failed", statusEventError);
                    }
                }
                // The status event goes out before the pending start is resolved. Connected
                // completes the start and clears every pending config field. RendererError and
                // Disconnected fail it with VPN_START_FAILED, and only when startSettled is true.
                if (vpnState instanceof ConnectedState) {
                    // For example, a Connected snapshot whose owner matches an open slot has set
                    // startSettled, so the start completes here. A Connected snapshot while the
                    // slot has no owner leaves the start and its config fields in place.
                    if (startSettled) {
                        ResultSink startSink = statusActivity.pendingStartResult;
                        if (startSink != null) {
                            startSink.complete();
                        }
                        // pendingStartResult is reread above rather than reusing pendingStart,
                        // then cleared along with the stored config bytes, extra, label and flags.
                        statusActivity.pendingStartResult = null;
                        statusActivity.pendingConfigBytes = null;
                        statusActivity.pendingConfigExtra = null;
                        statusActivity.pendingConfigLabel = null;
                        statusActivity.pendingConfigFlags = 0;
                    }
                } else if (vpnState instanceof RendererError) {
                    if (startSettled) {
                        // failPendingStart receives error details built from the RendererError.
                        statusActivity.failPendingStart("VPN_START_FAILED", "VPN service reported error", StatusEvents.errorDetails((RendererError) vpnState));
                    }
                } else if ((vpnState instanceof DisconnectedState) && startSettled) {
                    statusActivity.failPendingStart("VPN_START_FAILED", "VPN service stopped before it connected", null);
                }
                // The pending stop is checked for every current snapshot, whether or not a start
                // was pending or the status was delivered.
                ResultSink stopSink = statusActivity.pendingStopResult;
                if (stopSink != null) {
                    SnapshotHolder handle = stopSink.handle;
                    // Without a handle the stop stays pending and nothing changes.
                    if (handle != null) {
                        StatusSnapshot baseline = (StatusSnapshot) handle.baseline;
                        Object stopOutcome;
                        // Only a snapshot published after the one taken at the stop request (a
                        // higher epoch) settles it.
                        if (tunnelSnapshot.epoch > baseline.epoch) {
                            // Example: baseline epoch 4 and a snapshot with epoch 5 in
                            // Disconnected completes the stop; epoch 5 with RendererError fails it
                            // with VPN_STOP_FAILED; epoch 5 with Connected, or epoch 4 in any
                            // state, leaves it pending.
                            VpnState stopState = tunnelSnapshot.status;
                            if (stopState.equals(DisconnectedState.INSTANCE)) {
                                stopOutcome = new LogResult(null);
                            } else if (stopState instanceof RendererError) {
                                stopOutcome = new CommandError("VPN_STOP_FAILED", "VPN service did not confirm shutdown", StatusEvents.errorDetails((RendererError) stopState));
                            } else {
                                if (!stopState.equals(ConnectedState.INSTANCE) && !stopState.equals(ConnectingState.INSTANCE) && !stopState.equals(StoppingState.INSTANCE) && !stopState.equals(WaitingState.INSTANCE)) {
                                    // A state outside the known set is thrown through the helper;
                                    // the return is reached only if the helper does not throw.
                                    ThrowHelper.throwDefaultException();
                                    return;
                                }
                                stopOutcome = null;
                            }
                        } else {
                            stopOutcome = null;
                        }
                        if (stopOutcome != null) {
                            // pendingStopResult is cleared before the sink is completed or failed,
                            // so only a stop that settles is removed.
                            statusActivity.pendingStopResult = null;
                            if (stopOutcome instanceof LogResult) {
                                stopSink.complete();
                                // A completed stop also resets serviceStartRequested; a failed
                                // stop leaves it as it was.
                                statusActivity.serviceStartRequested = false;
                            } else if (stopOutcome instanceof CommandError) {
                                CommandError stopFailure = (CommandError) stopOutcome;
                                stopSink.fail(stopFailure.code, stopFailure.message, stopFailure.details);
                            } else {
                                ThrowHelper.throwDefaultException();
                            }
                        }
                    }
                }
                return;
            // Sends MainActivity's session a traffic sample only while the service still treats
            // that sample as current.
            case 18:
                TrafficStats statsEvent = (TrafficStats) this.first;
                MainActivity statsActivity = (MainActivity) this.second;
                statsEvent.getClass();
                NexoroVpnService runningService = NexoroVpnHelper.getRunningService();
                // With no running service or no network authority the sample is dropped silently.
                if (runningService != null) {
                    AndroidRustSocketAuthorityKey networkAuthority = runningService.getNetworkAuthority();
                    if (networkAuthority != null) {
                        // Both values are read from static fields of the service class, not from
                        // the running instance.
                        TrafficStats serviceStats = NexoroVpnService.latestStats;
                        StatusSnapshot latestSnapshot = NexoroVpnService.statusSnapshot;
                        String serviceRoute = runningService.getCurrentRoute();
                        // Built from the service's current counters. If the route revision, the
                        // network authority or the degraded flag moved since the sample was taken,
                        // the equals check below fails.
                        SampleContext sampleContext = new SampleContext(runningService.getRouteRevision().get(), networkAuthority, runningService.getNetworkDegraded().get());
                        // The mutex state is sampled once; a lock taken after this read does not
                        // stop delivery.
                        boolean isLocked = runningService.getCoreMutex().isLocked();
                        long sampledNow = SystemClock.elapsedRealtime();
                        latestSnapshot.getClass();
                        // A null statusSnapshot or currentRoute throws NullPointerException here.
                        serviceRoute.getClass();
                        // The sample is sent only if it is still the service's latest one.
                        // Snapshot, route and SampleContext must also match, the state must be a
                        // ConnectedState, and operationMutex must not be held.
                        if (statsEvent.equals(serviceStats) && SharedHelpers.bothNullOrEqual(statsEvent.snapshot, latestSnapshot) && (latestSnapshot.status instanceof ConnectedState) && SharedHelpers.bothNullOrEqual(statsEvent.route, serviceRoute) && statsEvent.context.equals(sampleContext) && !isLocked) {
                            // Example: sampledAt 10000 and now 12500 gives 2500, which is
                            // delivered; now 13001 is too old; a now earlier than sampledAt is
                            // rejected rather than treated as fresh.
                            long sampledAt = statsEvent.sampledAt;
                            // Only a sample at most 3 s old is delivered.
                            if (sampledNow >= sampledAt && sampledNow - sampledAt <= 3000) {
                                Object statsResult;
                                try {
                                    SessionHandle statsSession = statsActivity.session;
                                    if (statsSession != null) {
                                        // The stats event comes from StatusEvents.toStatsEvent. A
                                        // null session means nothing is sent and nothing is
                                        // logged.
                                        statsSession.dispatch(StatusEvents.toStatsEvent(statsEvent));
                                        unit = Unit.INSTANCE;
                                    }
                                    statsResult = Result.constructor_impl(unit);
                                } catch (Throwable statsFailure) {
                                    statsResult = ResultUtils.failureOf(statsFailure);
                                }
                                Throwable statsEventError = Result.exceptionOrNull_impl(statsResult);
                                if (statsEventError != null) {
                                    Log.w(statsActivity.logTag, "VPN stats event delivery failed", statsEventError);
                                }
                            }
                        }
                    }
                }
                return;
            // Runs the operation's timeouts function with the operation itself. Any Throwable,
            // including errors, is caught and logged at error level, never rethrown.
            case 19:
                ResultSink pendingOperation = (ResultSink) this.first;
                MainActivity timeoutActivity = (MainActivity) this.second;
                Object expiryResult;
                try {
                    pendingOperation.timeouts.invoke(pendingOperation);
                    expiryResult = Result.constructor_impl(Unit.INSTANCE);
                } catch (Throwable timeoutFailure) {
                    expiryResult = ResultUtils.failureOf(timeoutFailure);
                }
                Throwable expiryError = Result.exceptionOrNull_impl(expiryResult);
                if (expiryError != null) {
                    Log.e(timeoutActivity.logTag, "pending VPN operation timeout failed", expiryError);
                }
                return;
            case 20:
                // The file picker's main-thread answer: first is the reply to send it to.
                ReplyChannel replyChannel = (ReplyChannel) this.first;
                Object obj = this.second;
                // Only an OutOfMemoryError raised while sending the result becomes an
                // out_of_memory error reply; other exceptions propagate out of run.
                try {
                    replyChannel.success(obj);
                    return;
                } catch (OutOfMemoryError oom) {
                    replyChannel.error("out_of_memory", "Selected files are too large to load into memory.", null);
                    return;
                }
            // Hands the loaded Typeface to the font callback.
            case 21:
                ((ResourcesCompat.FontCallback) this.first).onFontRetrieved((Typeface) this.second);
                return;
            // Any kind not listed, including negative byte values, reports second as a success to
            // a ResultCallback.
            default:
                ((ResultCallback) this.first).onResult(this.second);
                return;
        }
    }
}
