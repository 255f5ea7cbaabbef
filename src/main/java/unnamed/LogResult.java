/*
 * A value carrier whose equality and hash follow the wrapped value, null included, so two results
 * holding equal values, or both holding null, are interchangeable.
 */
package unnamed;

import java.util.Objects;

/** A command's success, replied with its value (null for none). */
public final class LogResult implements CommandResult {
    public final Object value;

    public LogResult(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LogResult && Objects.equals(value, ((LogResult) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "LogResult(value=" + value + ")";
    }
}
