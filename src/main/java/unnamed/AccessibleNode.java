package unnamed;

/** The parts of a semantics node that range accessibility reads: its value and bounds as text. */
public final class AccessibleNode {
    public final String value;
    public final String minValue;
    public final String maxValue;

    public AccessibleNode(String value, String minValue, String maxValue) {
        this.value = value;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
}
