/*
 * Wraps a non-null string as a key whose equality, hash code and text are those of the string.
 */
package unnamed;

public final class NameKey {
    public final String value;

    public NameKey(String value) {
        // A null value is rejected here with a NullPointerException.
        value.getClass();
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof NameKey && SharedHelpers.bothNullOrEqual(this.value, ((NameKey)other).value);
    }

    @Override
    public final int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public final String toString() {
        return this.value;
    }
}
