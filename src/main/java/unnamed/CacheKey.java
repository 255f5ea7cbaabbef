package unnamed;

import java.io.Serializable;
import java.util.Objects;

/**
 * A pair of values (Kotlin's Pair with its parts as fields): map entries for mapOf, and two-part
 * keys compared by value.
 */
public final class CacheKey implements Serializable {
    public final Object first;
    public final Object second;

    public CacheKey(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CacheKey)) return false;
        CacheKey other = (CacheKey) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
