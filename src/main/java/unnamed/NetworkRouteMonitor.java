/*
 * Keeps per-network capability, link-property and interface-snapshot maps under one lock and turns
 * them into a published physical route. Generation numbers discard work from a stopped or
 * superseded request. onInterfaceChanged builds a snapshot outside the lock, stores it only if its
 * inputs are unchanged, then calls publish, and scheduleUpdate posts work to the handler thread
 * for current generations only. publish picks the preferred network's snapshot with deduplicated
 * fallbacks, sends the interface name to a reducer sink through a lease, then records the route
 * and runs the hooks, restoring the prior inventory when the publish does not land. stop advances
 * the generations, clears all state and shuts down the callback, thread and queue.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.system.OsConstants;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import unnamed.ResultUtils.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import st.nexoro.vpn.NexoroVpnService;

public final class NetworkRouteMonitor {
    private static final String TAG = "NexoroVpn";

    public NetworkCallbackRef networkCallback;
    public HandlerThread handlerThread;
    public Handler handler;
    public final AuthorityHook routeChangeHook;
    public final AuthorityHook physicalAuthorityHook;
    public final AuthorityHook interfaceChangeHook;
    public final ConnectivityManager connectivityManager;
    public final NetworkStateStore stateStore;
    public final GenerationGate generationGate;
    /**
     * Guards the per-network maps, the handler fields and the multi-step checks on activeRequest.
     * The request, tracker, route state and inventory also lock themselves for their own fields.
     */
    public final Object lock;
    public final ReducerHolder reducer;
    public final ActiveRequestState activeRequest;
    public final NetworkIdentityTracker routeTable;
    public final RouteState routeState;
    public final InterfaceState interfaceState;
    public final LinkedHashMap<Network, CallbackCapabilities> routesByNetwork;
    public final LinkedHashMap<Network, CallbackLinkProperties> interfacesByNetwork;
    /**
     * Filled by onInterfaceChanged and read by publish. A network with no entry here cannot become
     * the route or a fallback.
     */
    public final LinkedHashMap<Network, InterfaceSnapshot> snapshotsByNetwork;
    public final SidecarState sidecarState;
    public final VersionedList inventory;

    public NetworkRouteMonitor(
            NexoroVpnService service,
            ServiceAuthorityHook physicalAuthorityHook,
            ServiceAuthorityHook interfaceChangeHook
    ) {
        routeChangeHook = new HookAction((byte) 7);
        this.physicalAuthorityHook = physicalAuthorityHook;
        this.interfaceChangeHook = interfaceChangeHook;
        // Construction fails without a ConnectivityManager, because stop uses it to unregister the
        // network callback.
        ConnectivityManager manager = service.getApplicationContext().getSystemService(ConnectivityManager.class);
        if (manager == null) {
            ThrowHelper.throwIllegalStateMessage("ConnectivityManager is unavailable");
            throw null;
        }
        connectivityManager = manager;
        stateStore = new NetworkStateStore();
        generationGate = new GenerationGate();
        lock = new Object();
        reducer = new ReducerHolder((byte) 8);
        activeRequest = new ActiveRequestState();
        routeTable = new NetworkIdentityTracker();
        RouteState state = new RouteState();
        state.sequence = 0L;
        routeState = state;
        InterfaceState interfaces = new InterfaceState();
        interfaces.networks = new LinkedHashSet<>();
        interfaceState = interfaces;
        routesByNetwork = new LinkedHashMap<>();
        interfacesByNetwork = new LinkedHashMap<>();
        snapshotsByNetwork = new LinkedHashMap<>();
        sidecarState = new SidecarState((byte) 4);
        VersionedList list = new VersionedList();
        list.items = CollectionsKt.emptyList();
        inventory = list;
    }

    /**
     * Two gates must pass: the admission generation against generationGate, then the monitor
     * generation against the active request. The handler is read under the lock because stop nulls
     * it there. If the handler is null the work is dropped, and posting happens outside the lock.
     */
    public final void scheduleUpdate(
            final long monitorGeneration,
            final long admissionGeneration,
            final Action work
    ) {
        if (!generationGate.accepts(admissionGeneration)) {
            return;
        }
        final Handler target;
        synchronized (lock) {
            target = activeRequest.isCurrent(monitorGeneration) ? handler : null;
        }
        if (target != null) {
            target.post(new MonitorUpdateTask(this, admissionGeneration, monitorGeneration, work));
        }
    }

    /**
     * Drops the network from all five per-network structures. This method takes no lock itself.
     */
    public final void forgetNetwork(Network network) {
        ((LinkedHashSet) interfaceState.networks).remove(network);
        routesByNetwork.remove(network);
        interfacesByNetwork.remove(network);
        snapshotsByNetwork.remove(network);
        ((LinkedHashMap) sidecarState.entries).remove(network);
    }

    public final void publish(
            final ReducerQueue reducerQueue,
            final long monitorGeneration,
            final boolean requirePreferred
    ) {
        RouteChangeKind change = RouteChangeKind.NONE;
        RouteUpdate physicalUpdate = null;
        PhysicalRoute routeCandidate;
        InventorySnapshot update;
        Network network;
        synchronized (lock) {
            // A request that has been replaced or stopped since this call was queued publishes
            // nothing.
            if (!activeRequest.isCurrent(monitorGeneration)) {
                return;
            }
            ActiveRequestState request = activeRequest;
            Iterable current;
            // Each read rechecks the generation under the request's own monitor. For another
            // generation it yields an empty list or a null preferred network.
            synchronized (request) {
                current = request.generation == monitorGeneration
                        ? ListUtils.toList(request.networks)
                        : CollectionsKt.emptyList();
            }
            Object preferredValue;
            synchronized (request) {
                preferredValue = request.generation == monitorGeneration ? request.preferredNetwork : null;
            }
            Network preferred = (Network) preferredValue;
            // Snapshots follow the order of the network list copied from the request. Networks
            // with no snapshot yet are skipped.
            ArrayList<InterfaceSnapshot> snapshots = new ArrayList<>();
            for (Network currentNetwork : (Iterable<Network>) current) {
                InterfaceSnapshot snapshot = snapshotsByNetwork.get(currentNetwork);
                if (snapshot != null) {
                    snapshots.add(snapshot);
                }
            }
            // Walk the snapshots from the end so the last one per interface name wins.
            List reversed = CollectionsKt.asReversed(snapshots);
            HashSet<Object> seenInterfaces = new HashSet<>();
            ArrayList<Object> uniqueSnapshots = new ArrayList<>();
            Iterator iterator = reversed.iterator();
            // seenInterfaces.add returns false for a name already kept, so each interface name
            // appears once.
            while (iterator.hasNext()) {
                Object candidate = iterator.next();
                if (seenInterfaces.add(((InterfaceSnapshot) candidate).interfaceName)) {
                    uniqueSnapshots.add(candidate);
                }
            }
            // Reversing again restores list order while keeping each interface's last snapshot.
            // For example, [A wlan0, B rmnet0, C wlan0] is walked as C, B, A, keeps C and B, and
            // ends as [B, C].
            List fallbacks = CollectionsKt.asReversed(uniqueSnapshots);
            // A route exists only when the preferred network has a snapshot. The deduplicated list
            // rides along as its fallbacks.
            InterfaceSnapshot preferredSnapshot = preferred != null ? snapshotsByNetwork.get(preferred) : null;
            if (preferredSnapshot != null) {
                routeCandidate = new PhysicalRoute(preferredSnapshot.network, preferredSnapshot, fallbacks);
            } else {
                routeCandidate = null;
            }
            if (requirePreferred && preferred == null) {
                routeCandidate = null;
            }
            boolean shouldPublish;
            // Publishes when nothing has gone out yet for this generation, or when the candidate
            // differs from the current route by null-safe equality. This means the first null
            // candidate still goes out as a clear.
            synchronized (request) {
                shouldPublish = request.generation == monitorGeneration
                        && (!request.routePublished || !Intrinsics.areEqual(request.currentRoute, routeCandidate));
            }
            if (!shouldPublish) {
                return;
            }
            // A null inventory update from the active request ends the publish before the sink is
            // touched.
            update = (InventorySnapshot) activeRequest.inventoryFor(
                    monitorGeneration,
                    new InventoryFactory(this, routeCandidate, (byte) 1)
            );
            if (update == null) {
                return;
            }
            network = routeCandidate != null ? routeCandidate.network : null;
        }
        // Runs outside the lock, after the candidate is fixed and before the sink is called.
        routeTable.invalidateForReplacement(monitorGeneration, network);

        // Without a lease the sink cannot be reached, so the prepared inventory update is rolled
        // back.
        final ReducerLease lease = reducerQueue.acquire();
        if (lease == null) {
            inventory.restore(update);
            return;
        }
        try {
            if (routeCandidate == null) {
                Log.i(TAG, "monitor.clear");
                ((RouteSink) lease.sink).getClass();
                ((RouteSink) lease.sink).publish(null);
            } else {
                InterfaceSnapshot snapshot = routeCandidate.snapshot;
                Log.i(
                        TAG,
                        "monitor.update net=" + snapshot.network +
                                " iface=" + snapshot.interfaceName +
                                " javaIdx=" + snapshot.javaIndex
                );
                RouteSink sink = (RouteSink) lease.sink;
                String interfaceName = snapshot.interfaceName;
                // The getClass calls throw NullPointerException when the sink or the interface
                // name is null, before publish runs.
                sink.getClass();
                interfaceName.getClass();
                sink.publish(interfaceName);
            }
        } catch (Exception exception) {
            inventory.restore(update);
            Log.e(TAG, "monitor.publish failed; restored prior inventory", exception);
            return;
        } finally {
            lease.close();
        }

        Long handle;
        NetworkHandleError handleError;
        // The handle is read outside the lock. A throwing getNetworkHandle yields
        // HANDLE_UNAVAILABLE and a zero handle yields HANDLE_ZERO, both leaving handle null. With
        // no network, handle and error both stay null.
        if (network != null) {
            try {
                handle = network.getNetworkHandle();
                handleError = null;
            } catch (RuntimeException exception) {
                Log.w(TAG, "physical network handle unavailable", exception);
                handleError = NetworkHandleError.HANDLE_UNAVAILABLE;
                handle = null;
            }
            if (handle != null && handle.longValue() == 0L) {
                Log.w(TAG, "physical network returned an invalid zero handle");
                handleError = NetworkHandleError.HANDLE_ZERO;
                handle = null;
            }
        } else {
            handle = null;
            handleError = null;
        }

        boolean updated;
        synchronized (lock) {
            // Recording requires the same request generation and an inventory that still holds
            // this update, since another publish or a stop may have run while the sink was being
            // called.
            if (activeRequest.isCurrent(monitorGeneration) && inventory.isCurrent(update)) {
                updated = activeRequest.updateRoute(monitorGeneration, routeCandidate);
                if (updated) {
                    change = routeTable.bindNetwork(monitorGeneration, network);
                    RouteState state = routeState;
                    if (network == null) {
                        physicalUpdate = state.buildUpdate(monitorGeneration, null, null);
                    } else if (handle != null) {
                        physicalUpdate = state.buildUpdate(monitorGeneration, network, handle);
                    } else {
                        // With a network and no handle, one of the branches above has already set
                        // handleError, so this throw only guards that rule.
                        if (handleError == null) {
                            throw new IllegalStateException("Required value was null.");
                        }
                        physicalUpdate = state.buildErrorUpdate(monitorGeneration, network, handleError);
                    }
                }
            } else {
                updated = false;
            }
        }
        // If the route was not recorded for any reason, the inventory update is rolled back.
        if (!updated) {
            inventory.restore(update);
            return;
        }
        // The hook runs outside the lock. Its failure is wrapped as a Result, logged and
        // swallowed, so the route-change step still runs.
        if (physicalUpdate != null) {
            Object result;
            try {
                physicalAuthorityHook.accept(physicalUpdate);
                result = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable throwable) {
                result = ResultUtils.createFailure(throwable);
            }
            Throwable failure = Result.exceptionOrNull_impl(result);
            if (failure != null) {
                Log.w(TAG, "physical-authority hook failed", failure);
            }
            Result.box_impl(result);
        }
        RouteChangeKind none = RouteChangeKind.NONE;
        // The route-change hook receives the network only when bindNetwork reports a change and a
        // network exists. A change to no network is only logged.
        if (change != none) {
            Log.i(TAG, "monitor.route-change kind=" + change.name() + " net=" + network);
            if (change != none && network != null) {
                Object result;
                try {
                    routeChangeHook.accept(network);
                    result = Result.constructor_impl(Unit.INSTANCE);
                } catch (Throwable throwable) {
                    result = ResultUtils.createFailure(throwable);
                }
                Throwable failure = Result.exceptionOrNull_impl(result);
                if (failure != null) {
                    Log.w(TAG, "post-route-change hook failed", failure);
                }
                Result.box_impl(result);
            } else {
                Log.i(TAG, "monitor.offline sidecar-reset=deferred");
            }
        }
    }

    public final void onInterfaceChanged(
            final Network network,
            final ReducerQueue reducerQueue,
            final long monitorGeneration,
            final boolean requirePreferred
    ) {
        final CallbackCapabilities capabilities;
        final CallbackLinkProperties linkProperties;
        // All three inputs are read under the lock. If the network is no longer current, or either
        // record is missing, nothing is rebuilt.
        synchronized (lock) {
            if (!activeRequest.isCurrentNetwork(monitorGeneration, network)) {
                return;
            }
            capabilities = routesByNetwork.get(network);
            if (capabilities == null) {
                return;
            }
            linkProperties = interfacesByNetwork.get(network);
            if (linkProperties == null) {
                return;
            }
        }
        boolean applied = false;
        InterfaceSnapshot computedSnapshot = null;
        // computedSnapshot stays null, and the stored snapshot is later removed, in any of these
        // cases: the network is ineligible, it has no interface name, the lookup fails or finds
        // nothing, or the index is negative.
        if (capabilities.eligible) {
            String interfaceName = linkProperties.interfaceName;
            if (interfaceName != null) {
                Object lookup;
                try {
                    lookup = Result.constructor_impl(NetworkInterface.getByName(interfaceName));
                } catch (Throwable throwable) {
                    lookup = ResultUtils.createFailure(throwable);
                }
                NetworkInterface generatorInterface = (NetworkInterface) (Result.isFailure_impl(lookup) ? null : lookup);
                if (generatorInterface != null && generatorInterface.getIndex() >= 0) {
                    // Interface queries map onto IFF_* bits. If one query throws, flags keeps the
                    // bits set before it: an up interface whose isLoopback throws ends with IFF_UP
                    // | IFF_RUNNING. A down interface starts at 0 but can still gain the other
                    // bits.
                    int flags = 0;
                    try {
                        if (generatorInterface.isUp()) {
                            flags = OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
                        } else {
                            flags = 0;
                        }
                        if (generatorInterface.isLoopback()) {
                            flags |= OsConstants.IFF_LOOPBACK;
                        }
                        if (generatorInterface.isPointToPoint()) {
                            flags |= OsConstants.IFF_POINTOPOINT;
                        }
                        if (generatorInterface.supportsMulticast()) {
                            flags |= OsConstants.IFF_MULTICAST;
                        }
                        Result.constructor_impl(Unit.INSTANCE);
                    } catch (Throwable throwable) {
                        ResultUtils.failure(throwable);
                    }
                    int mtu;
                    // From Android Q the MTU comes from the link properties. Earlier releases ask
                    // the interface and fall back to 0 on failure.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mtu = linkProperties.mtu;
                    } else {
                        Object mtuResult;
                        try {
                            mtuResult = Result.constructor_impl(generatorInterface.getMTU());
                        } catch (Throwable throwable) {
                            mtuResult = ResultUtils.createFailure(throwable);
                        }
                        Integer fallback = 0;
                        mtu = ((Number) (Result.isFailure_impl(mtuResult) ? fallback : mtuResult)).intValue();
                    }
                    computedSnapshot = new InterfaceSnapshot(
                            network,
                            interfaceName,
                            generatorInterface.getIndex(),
                            capabilities.expensive,
                            capabilities.type,
                            mtu,
                            linkProperties.addresses,
                            linkProperties.dnsServers,
                            linkProperties.routes,
                            flags
                    );
                }
            }
        }
        synchronized (lock) {
            // The result is stored only if the same capability and link-property objects, compared
            // by identity, are still held. A newer callback that replaced either object therefore
            // wins over this stale computation.
            if (activeRequest.isCurrentNetwork(monitorGeneration, network)
                    && routesByNetwork.get(network) == capabilities
                    && interfacesByNetwork.get(network) == linkProperties) {
                if (computedSnapshot == null) {
                    snapshotsByNetwork.remove(network);
                } else {
                    snapshotsByNetwork.put(network, computedSnapshot);
                }
                applied = true;
            }
        }
        if (!applied) {
            return;
        }
        // publish still runs after a removal, so a network that lost its snapshot is left out of
        // the recomputed route.
        if (computedSnapshot == null) {
            Log.w(TAG, "monitor.interface-snapshot-unavailable net=" + network);
        }
        publish(reducerQueue, monitorGeneration, requirePreferred);
    }

    public final boolean stop(Action done) {
        // Advances the admission gate that scheduleUpdate checks, before any state is cleared.
        generationGate.advance(null);
        final NetworkCallbackRef callback;
        final HandlerThread thread;
        final ReducerQueue queue;
        synchronized (lock) {
            ActiveRequestState request = activeRequest;
            synchronized (request) {
                // Bumping the generation makes the generation equality checks in publish and
                // onInterfaceChanged fail for the old value, so in-flight work drops its results.
                request.generation += 1L;
                request.preferredNetwork = null;
                request.currentRoute = null;
                request.routePublished = false;
                request.networks.clear();
            }
            NetworkIdentityTracker tracker = routeTable;
            synchronized (tracker) {
                tracker.network = null;
                tracker.bound = false;
                tracker.pending = null;
            }
            RouteState state = routeState;
            synchronized (state) {
                state.network = null;
                state.published = false;
                state.handle = null;
                state.error = null;
                state.lastUpdate = null;
            }
            InterfaceState interfaces = interfaceState;
            interfaces.generation = 0L;
            ((LinkedHashSet) interfaces.networks).clear();
            routesByNetwork.clear();
            interfacesByNetwork.clear();
            snapshotsByNetwork.clear();
            ((LinkedHashMap) sidecarState.entries).clear();
            // The callback, thread and queue are captured under the lock and their fields cleared,
            // so unregistering and quitting happen outside the lock.
            callback = networkCallback;
            thread = handlerThread;
            ReducerHolder holder = reducer;
            synchronized (holder) {
                queue = (ReducerQueue) holder.queue;
            }
            networkCallback = null;
            Handler currentHandler = handler;
            if (currentHandler != null) {
                // Pending posted tasks are removed before the handler reference is dropped.
                currentHandler.removeCallbacksAndMessages(null);
            }
            handler = null;
            handlerThread = null;
            VersionedList list = inventory;
            synchronized (list) {
                list.version += 1L;
                list.items = CollectionsKt.emptyList();
            }
        }
        if (callback != null) {
            Object result;
            try {
                // Unregister failures are captured and ignored, so stop continues.
                connectivityManager.unregisterNetworkCallback(callback);
                result = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable throwable) {
                result = ResultUtils.createFailure(throwable);
            }
            Result.box_impl(result);
        }
        ReducerHolder holder = reducer;
        final boolean queued;
        // With no reducer queue, done runs right away on the calling thread and stop returns true.
        // Otherwise stop returns whether the queue accepted the stop task.
        if (queue == null) {
            done.invoke();
            queued = true;
        } else {
            queued = queue.dispatch(new ReducerStopTask(holder, done, queue, (byte) 0));
        }
        if (thread != null) {
            thread.quit();
        }
        // A thread that has not finished quitting only causes a warning to be logged. stop returns
        // the queued flag either way.
        if (!ThreadUtils.awaitQuit(thread)) {
            Log.w(TAG, "network reducer still draining after bounded stop");
        }
        return queued;
    }
}
