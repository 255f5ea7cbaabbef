/*
 * Four signal states; any code that uses ordinal values depends on this order.
 */
package unnamed;

public enum SignalState {
    ON,
    BUSY,
    ALERT,
    OFF;
}
