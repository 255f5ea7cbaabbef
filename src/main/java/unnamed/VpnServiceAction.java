/*
 * Hook whose type byte selects one of three actions on the VPN service: 0 sets the underlying
 * networks, 1 protects a socket, and any other value tries to claim the shared owner registry. For
 * the claim, the token is checked against the registry's newest token under the registry lock. A
 * true or false result says whether this service now owns the registry.
 */
package unnamed;

import android.net.Network;

import st.nexoro.vpn.NexoroVpnService;

public final class VpnServiceAction implements RouteHook {
    public final NexoroVpnService service;
    public final byte type;

    public VpnServiceAction(NexoroVpnService service, byte type) {
        this.type = type;
        this.service = service;
    }

    @Override
    public final Object invoke(Object value) {
        Object result;
        switch (this.type) {
            case 0:
                Network[] networks = (Network[]) value;
                // The value must be a Network array; the service call's result is returned as is.
                result = this.service.setUnderlyingNetworks(networks);
                break;
            case 1:
                int socket = (Integer) value;
                result = this.service.protect(socket);
                break;
            default:
                OwnerToken token = (OwnerToken) value;
                NexoroVpnService serviceRef = this.service;
                boolean claimed = false;
                // A null token is rejected before the registry lock is taken.
                token.getClass();
                OwnerRegistry registry = NexoroVpnService.ownerRegistry;
                synchronized (registry) {
                    NetworkRecord current = registry.value;
                    OwnerToken precedence = registry.token;
                    boolean accepted;
                    check: {
                        if (precedence != null) {
                            long tokenMajor = token.epoch;
                            long precedenceMajor = precedence.epoch;
                            // an older token never replaces a newer owner
                            if (tokenMajor < precedenceMajor || tokenMajor == precedenceMajor && token.generation < precedence.generation) {
                                accepted = false;
                                break check;
                            }
                        }

                        // A token that passes precedence still claims only if no record exists,
                        // its epoch differs from the record's, or the record already names this
                        // service. A token at epoch 4, generation 9 loses to another service's
                        // epoch-4 record, while an epoch-5 token claims it.
                        if (current == null || token.epoch != current.token.epoch || current.service == serviceRef) {
                            claimed = true;
                            registry.value = new NetworkRecord(serviceRef, token);
                            registry.token = token;
                        }

                        accepted = claimed;
                    }

                    result = accepted;
                }
        }

        return result;
    }
}
