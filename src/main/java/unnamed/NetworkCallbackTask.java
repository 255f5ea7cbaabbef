/*
 * Applies one network callback result to a NetworkRouteMonitor, under the monitor's lock, for the
 * request with the given id. Kind 0 records link properties per network. Kind 1 records
 * capabilities, or releases the network from the request and publishes when they are not eligible.
 * A result is kept only while the id is still current and the request owns the network; below
 * Android 8.0 a result for a network the request does not own goes to sidecarState instead. The
 * follow-up onInterfaceChanged or publish call runs after the lock is released, with enabled
 * inverted.
 */
package unnamed;

import android.net.Network;
import android.os.Build;

import kotlin.Unit;

public final class NetworkCallbackTask implements Action {
    public final byte kind;
    public final NetworkRouteMonitor manager;
    public final Network network;
    public final ReducerQueue reducerQueue;
    public final long id;
    public final boolean enabled;
    public final Object payload;

    /**
     * Builds a kind 0 task whose payload is link properties.
     */
    public NetworkCallbackTask(NetworkRouteMonitor networkRouteMonitor, Network network, ReducerQueue reducerQueue, long id, boolean enabled, CallbackLinkProperties callbackLinkProperties) {
        this.kind = 0;
        this.manager = networkRouteMonitor;
        this.network = network;
        this.reducerQueue = reducerQueue;
        this.id = id;
        this.enabled = enabled;
        this.payload = callbackLinkProperties;
    }

    @Override
    public final Object invoke() {
        byte b = this.kind;
        // Set inside the lock when a result was stored, so the change callback can run outside the
        // lock.
        boolean z = false;
        Unit unit = Unit.INSTANCE;
        switch (b) {
            case 0: {
                NetworkRouteMonitor networkRouteMonitor = this.manager;
                Network network = this.network;
                ReducerQueue reducerQueue = this.reducerQueue;
                CallbackLinkProperties callbackLinkProperties = (CallbackLinkProperties) this.payload;
                synchronized (networkRouteMonitor.lock) {
                    if (networkRouteMonitor.activeRequest.isCurrent(this.id)) {
                        if (!networkRouteMonitor.activeRequest.owns(this.id, network)) {
                            // On Android 8.0 and later, a result for a network the request does
                            // not own is dropped.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                networkRouteMonitor.sidecarState.dispatch(new DeferredCallback(callbackLinkProperties, (byte) 1), network);
                            }
                        } else {
                            networkRouteMonitor.interfacesByNetwork.put(network, callbackLinkProperties);
                            z = true;
                        }
                    }
                }
                if (z) {
                    networkRouteMonitor.onInterfaceChanged(network, reducerQueue, this.id, !this.enabled);
                }
                break;
            }
            default: {
                CallbackCapabilities callbackCapabilities = (CallbackCapabilities) this.payload;
                NetworkRouteMonitor networkRouteMonitor = this.manager;
                // Capabilities that are not eligible skip the current-id check. release is called
                // with the id, the network and a kind 2 MonitorTask, and publish then runs outside
                // the lock.
                if (!callbackCapabilities.eligible) {
                    Object obj = networkRouteMonitor.lock;
                    long requestId = this.id;
                    Network network = this.network;
                    synchronized (obj) {
                        networkRouteMonitor.activeRequest.release(requestId, network, new MonitorTask(networkRouteMonitor, network, (byte) 2));
                    }
                    networkRouteMonitor.publish(this.reducerQueue, this.id, !this.enabled);
                } else {
                    Object obj = networkRouteMonitor.lock;
                    long requestId = this.id;
                    Network network = this.network;
                    synchronized (obj) {
                        if (networkRouteMonitor.activeRequest.isCurrent(requestId)) {
                            if (!networkRouteMonitor.activeRequest.owns(requestId, network)) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    networkRouteMonitor.sidecarState.dispatch(new DeferredCallback(callbackCapabilities, (byte) 0), network);
                                }
                            } else {
                                networkRouteMonitor.routesByNetwork.put(network, callbackCapabilities);
                                z = true;
                            }
                        }
                    }
                    if (z) {
                        networkRouteMonitor.onInterfaceChanged(this.network, this.reducerQueue, this.id, !this.enabled);
                    }
                }
                break;
            }
        }
        return unit;
    }

    /**
     * Builds a kind 1 task whose payload is capabilities; its argument order differs from the kind
     * 0 constructor.
     */
    public NetworkCallbackTask(CallbackCapabilities callbackCapabilities, NetworkRouteMonitor networkRouteMonitor, long id, Network network, ReducerQueue reducerQueue, boolean enabled) {
        this.kind = 1;
        this.payload = callbackCapabilities;
        this.manager = networkRouteMonitor;
        this.id = id;
        this.network = network;
        this.reducerQueue = reducerQueue;
        this.enabled = enabled;
    }
}
