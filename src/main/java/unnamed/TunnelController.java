/*
 * Contract for a tunnel: read its state, name, routes and excluded apps; set its callback,
 * options, server name and routes; stop it.
 */
package unnamed;

import java.util.Set;

public interface TunnelController {
    boolean isEnabled();

    Set getExcludedApps();

    com.google.android.gms.common.Feature[] getRoutes();

    boolean isStarted();

    int getState();

    String getName();

    boolean isPaused();

    void setCallback(SidecarState sidecarState);

    void setOptions(FrameResolver frameResolver);

    void setServerName(String str);

    void applyRoutes(RouteConfig routeConfig, Set set);

    void stop();
}
