package unnamed;

/**
 * How a map's entries are joined into text: entries one to a line, key and value split by " : ".
 */
public final class EntryFormatter {
    public final String separator = ",\n  ";
    public final String keyValueSeparator = " : ";
}
