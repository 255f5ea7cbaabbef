package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

import st.nexoro.vpn.NexoroVpnService;

/**
 * kind 0 starts a network monitor (the caller holds the monitor's lock); kind 3 publishes that a
 * stopped session is disconnected (unless it reported an error), just before the service stops
 * itself.
 */
public final class PendingAction implements Runnable {
    public final Object target;
    public final Object argument;
    public final byte kind;

    public PendingAction(Object target, Object argument, byte kind) {
        this.target = target;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            startMonitor((NetworkRouteMonitor) target);
        } else {
            // An error the stopped session published stays visible.
            ServiceTerminationLease request = (ServiceTerminationLease) argument;
            if (!(NexoroVpnService.currentStatus instanceof RendererError)) {
                StatusBroadcaster.publishStatus((NexoroVpnService) target, request.identity, DisconnectedState.INSTANCE);
            }
        }
    }

    private static void startMonitor(NetworkRouteMonitor monitor) {
        if (monitor.handlerThread != null) {
            throw new IllegalStateException("network monitor already started");
        }
        long requestGeneration;
        synchronized (monitor.activeRequest) {
            requestGeneration = monitor.activeRequest.generation;
        }
        long admissionGeneration = monitor.generationGate.current();
        HandlerThread thread = new HandlerThread("NexoroNetworkMonitor");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        ReducerQueue queue = new ReducerQueue(handler, (RouteSink) monitor.interfaceChangeHook);
        NetworkCallbackRef callback = new NetworkCallbackRef(monitor, requestGeneration, admissionGeneration, queue);
        synchronized (monitor.reducer) {
            monitor.reducer.queue = queue;
        }
        monitor.handlerThread = thread;
        monitor.handler = handler;
        monitor.networkCallback = callback;
        try {
            monitor.connectivityManager.registerDefaultNetworkCallback(callback, handler);
        } catch (RuntimeException e) {
            // Nothing stays registered or running when the platform refuses the callback.
            monitor.networkCallback = null;
            monitor.handler = null;
            monitor.handlerThread = null;
            synchronized (monitor.reducer) {
                monitor.reducer.queue = null;
            }
            thread.quit();
            throw e;
        }
    }
}
