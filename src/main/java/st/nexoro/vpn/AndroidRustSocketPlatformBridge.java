/*
 * Connects a route coordinator to two platform hooks, one that applies the underlying networks and
 * one that protects a socket descriptor. retryLatest, retireCurrent and bindAndProtect read and
 * change the coordinator's fields while holding its monitor, so these three never interleave. A
 * socket is bound only when the coordinator has an active current network whose authority key
 * equals the request's key.
 */
package st.nexoro.vpn;

import android.net.Network;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;

import unnamed.ApplyResult;
import unnamed.AndroidRustSocketAuthorityKey;
import unnamed.AndroidRustSocketEpoch;
import unnamed.ListUtils;
import unnamed.PhysicalNetwork;
import unnamed.PublishResult;
import unnamed.RouteCoordinator;
import unnamed.RouteHook;
import unnamed.RouteSnapshot;
import unnamed.RouteUpdate;
import unnamed.SocketBindRequest;

public final class AndroidRustSocketPlatformBridge {
    private final RouteCoordinator coordinator;
    private final RouteHook protectSocket;

    public AndroidRustSocketPlatformBridge(
            RouteHook applyNetworks,
            RouteHook protectSocket) {
        this.protectSocket = protectSocket;
        this.coordinator = new RouteCoordinator(
            networks -> applyNetworkList(applyNetworks, (List<Network>) networks));
    }

    public static boolean applyNetworks(RouteHook applyNetworks, List<Network> networks) {
        return applyNetworkList(applyNetworks, networks);
    }

    private static boolean applyNetworkList(RouteHook applyNetworks, List<Network> networks) {
        // A null list becomes a null array and zero or one networks become an array of that size.
        // A larger list becomes null, so the check below rejects it without calling the hook.
        Network[] nativeNetworks = networks == null ? null : switch (networks.size()) {
            case 0 -> new Network[0];
            case 1 -> new Network[] { ListUtils.single(networks) };
            default -> null;
        };
        // More than one network is not supported.
        if (networks != null && nativeNetworks == null) {
            return false;
        }
        return (Boolean) applyNetworks.invoke(nativeNetworks);
    }

    public PublishResult publish(RouteSnapshot snapshot) {
        return coordinator.publish(snapshot);
    }

    public PublishResult publish(long version, RouteUpdate update) {
        return coordinator.publish(RouteSnapshot.of(version, update));
    }

    public PublishResult retryLatest() {
        synchronized (coordinator) {
            // A pending publish wins: retrying while one is in flight reports CONFLICT and applies
            // nothing.
            if (coordinator.pending != null) {
                return PublishResult.CONFLICT;
            }
            RouteSnapshot latest = coordinator.latest;
            if (latest == null || coordinator.networkActive) {
                return PublishResult.UNCHANGED;
            }
            return coordinator.apply(latest);
        }
    }

    /**
     * Drops all routing state, keeps the newest reload epoch seen and tells
     * the platform that no network is available.
     */
    public PublishResult retireCurrent() {
        synchronized (coordinator) {
            RouteSnapshot latest = coordinator.latest;
            AndroidRustSocketEpoch latestEpoch = latest != null ? latest.epoch : null;
            Long retired = latestEpoch != null ? latestEpoch.id : null;
            AndroidRustSocketEpoch pending = coordinator.pending;
            Long pendingReload = pending != null ? pending.id : null;
            // The retired epoch is the larger id of the latest and pending epochs. For example,
            // latest id 7 and pending id 9 give 9, and a stored retiredEpoch of 5 becomes 9, while
            // a stored 12 would stay, since the field only ever grows here.
            if (retired == null) {
                retired = pendingReload;
            } else if (pendingReload != null) {
                retired = Math.max(retired, pendingReload);
            }
            if (retired != null && retired > coordinator.retiredEpoch) {
                coordinator.retiredEpoch = retired;
            }
            coordinator.latest = null;
            coordinator.pending = null;
            coordinator.current = null;
            coordinator.networkActive = false;
            // State is cleared first, so even an already offline coordinator ends up empty; only
            // the platform call is skipped.
            if (coordinator.offline) {
                return PublishResult.UNCHANGED;
            }
            boolean cleared = false;
            try {
                // Cancellation propagates, but any other exception from the hook counts as not
                // cleared and yields PLATFORM_FAILED. The offline flag is set only after the
                // platform confirms.
                cleared = (Boolean) coordinator.applyNetworks.invoke(null);
            } catch (CancellationException ex) {
                throw ex;
            } catch (Exception ignored) {
            }
            if (cleared) {
                coordinator.offline = true;
                return PublishResult.APPLIED_OFFLINE;
            }
            return PublishResult.PLATFORM_FAILED;
        }
    }

    /**
     * Returns 1 when an epoch or the network handle is invalid and 5 when the
     * descriptor is negative; otherwise the code of the bind result.
     */
    public int bindAndProtectRustSocket(
            long reloadEpoch,
            long networkEpoch,
            long socketEpoch,
            long networkHandle,
            int descriptor) {
        if (reloadEpoch <= 0L || networkEpoch <= 0L || socketEpoch <= 0L || networkHandle == 0L) {
            return 1;
        }
        if (descriptor < 0) {
            return 5;
        }
        AndroidRustSocketAuthorityKey expected = new AndroidRustSocketAuthorityKey(
            new AndroidRustSocketEpoch(reloadEpoch, networkEpoch, socketEpoch),
            networkHandle);
        return bindAndProtect(new SocketBindRequest(expected, descriptor)).code;
    }

    public ApplyResult bindAndProtect(SocketBindRequest request) {
        synchronized (coordinator) {
            if (request.socketFd < 0) {
                return ApplyResult.RESOURCE_FAILED;
            }
            PhysicalNetwork current = coordinator.current;
            if (current == null) {
                return ApplyResult.STALE_AUTHORITY;
            }
            // An inactive network, or a key from another epoch or network handle, is refused as
            // STALE_AUTHORITY, the same answer as having no current network.
            if (!coordinator.networkActive || !current.authority().equals(request.authorityKey)) {
                return ApplyResult.STALE_AUTHORITY;
            }
            Network network = (Network) current.network;
            int descriptor = request.socketFd;
            // Binding runs under the coordinator's monitor, so retireCurrent cannot clear current
            // while the socket is being bound to it.
            return bindPlatformSocket(network, descriptor);
        }
    }

    private ApplyResult bindPlatformSocket(Network network, int descriptor) {
        boolean protectedSocket;
        try {
            // The socket is protected before any binding; a false answer stops here with
            // PROTECTION_REJECTED and the descriptor is never wrapped.
            protectedSocket = (Boolean) protectSocket.invoke(descriptor);
        } catch (CancellationException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            return ApplyResult.PLATFORM_FAILED;
        }
        if (!protectedSocket) {
            return ApplyResult.PROTECTION_REJECTED;
        }
        ParcelFileDescriptor parcelDescriptor;
        try {
            // fromFd wraps a duplicate of the descriptor, so closing parcelDescriptor below
            // releases only the duplicate and leaves the caller's descriptor open.
            parcelDescriptor = ParcelFileDescriptor.fromFd(descriptor);
        } catch (IOException ex) {
            return ApplyResult.RESOURCE_FAILED;
        } catch (RuntimeException ex) {
            return ApplyResult.PLATFORM_FAILED;
        }
        ApplyResult result;
        try {
            network.bindSocket(parcelDescriptor.getFileDescriptor());
            result = ApplyResult.APPLIED;
        } catch (IOException ex) {
            result = ApplyResult.NETWORK_BINDING_FAILED;
        } catch (RuntimeException ex) {
            result = ApplyResult.PLATFORM_FAILED;
        }
        // The duplicate is closed on every path after the bind attempt, and a close failure
        // replaces even APPLIED with RESOURCE_FAILED.
        try {
            parcelDescriptor.close();
        } catch (IOException | RuntimeException ignored) {
            result = ApplyResult.RESOURCE_FAILED;
        }
        return result;
    }
}
