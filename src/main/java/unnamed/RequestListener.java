/*
 * Callback pair notified when a request handle is added or removed.
 */
package unnamed;

public interface RequestListener {
    void onRequestAdded(RequestHandle requestHandle);

    void onRequestRemoved(RequestHandle requestHandle);
}
