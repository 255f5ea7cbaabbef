/*
 * Immutable widget text and tone, made of a title, a state line and a SignalState, with value
 * equality and hashing over all three.
 */
package unnamed;

public final class WidgetCopy {
    public final String title;
    public final String state;
    public final SignalState tone;

    public WidgetCopy(String title, String state, SignalState tone) {
        this.title = title;
        this.state = state;
        this.tone = tone;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WidgetCopy)) {
            return false;
        }
        WidgetCopy other = (WidgetCopy) o;
        // title and tone must be non-null for equals and hashCode, while state is compared
        // null-safely through bothNullOrEqual.
        return title.equals(other.title) && SharedHelpers.bothNullOrEqual(state, other.state) && tone == other.tone;
    }

    @Override
    public final int hashCode() {
        int result = title.hashCode() * 31;
        result = ResultUtils.hashStep(state, result, 31);
        return tone.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "WidgetCopy(title=" + title + ", state=" + state + ", tone=" + tone + ")";
    }
}
