/*
 * An immutable set of texts for the ongoing notification: the title, the connected, connecting,
 * stopping, waiting, error and disconnected labels, the disconnect and restart labels, and a
 * ServiceSupport speed value.
 */
package unnamed;

/** The texts of the ongoing VPN notification, as the app last set them. */
public final class NotificationStrings {
    public final String title;
    public final String connected;
    public final String disconnect;
    public final String restart;
    public final String connecting;
    public final String stopping;
    public final String waiting;
    public final String error;
    public final String disconnected;
    public final ServiceSupport speed;

    /**
     * The first nine arguments are all strings taken by position, so swapping two labels still
     * compiles. Keep the declared order.
     */
    public NotificationStrings(String title, String connected, String disconnect, String restart, String connecting,
            String stopping, String waiting, String error, String disconnected, ServiceSupport speed) {
        this.title = title;
        this.connected = connected;
        this.disconnect = disconnect;
        this.restart = restart;
        this.connecting = connecting;
        this.stopping = stopping;
        this.waiting = waiting;
        this.error = error;
        this.disconnected = disconnected;
        this.speed = speed;
    }
}
