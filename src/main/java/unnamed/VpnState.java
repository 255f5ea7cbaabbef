package unnamed;

/**
 * Status of the VPN service as published to the app, the tile and the widget. The error state is
 * RendererError.
 */
public sealed interface VpnState
        permits ConnectingState, ConnectedState, StoppingState, WaitingState, DisconnectedState, RendererError {
    /** Lowercase status name, e.g. "connected". */
    String getKind();
}
