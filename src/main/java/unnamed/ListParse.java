package unnamed;

import java.util.List;

/** Optional trailing number columns of a usage line (ValueMapper's parser). */
public final class ListParse {
    private ListParse() {
    }

    /**
     * The column at index as a non-negative number; a line too short to have it counts as 0 (the
     * older five-column form), an unparsable or negative value as null.
     */
    public static Long longAt(int index, List fields) {
        if (index >= fields.size()) {
            return 0L;
        }
        Long value = NumberParsing.parseLongOrNull((String) fields.get(index));
        return value == null || value < 0 ? null : value;
    }
}
