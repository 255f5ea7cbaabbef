/*
 * Three priority levels whose byte codes run from 0 to 2.
 */
package unnamed;

public enum PriorityLevel {
    LOW(0),
    STANDARD(1),
    HIGH(2);

    public final byte code;

    PriorityLevel(int code) {
        this.code = (byte) code;
    }
}
