/*
 * Lists three delivery outcomes and keeps one shared companion holder constant.
 */
package unnamed;

public enum DeliveryOutcome {
    DELIVER,
    CANCEL,
    FAIL;

    public static final CompanionHolder FALLBACK = new CompanionHolder((byte) 19);
}
